/*
 * Round-trips chunks through RegionFile.write and read: payloads and timestamps must survive, a
 * chunk cut off by the end of the file must be dropped on read, and writing no chunks must delete
 * the file. Sizes are checked in 4096-byte sectors after an 8192-byte header.
 */
package com.brisavel.survivalgames.arena;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionFileTest {

    @TempDir
    File dir;

    @Test
    void writeThenReadKeepsChunksAndDropsTruncatedOnes() throws IOException {
        File file = new File(dir, "r.0.0.mca");
        // 5000 bytes plus the 4-byte length exceed one 4096-byte sector, so this chunk needs two.
        // The first and last bytes are set so truncation or shifting would show.
        byte[] big = new byte[5000];
        big[0] = 3;
        big[4999] = 42;
        // Index 1023 is the last of the 32x32 slots.
        RegionFile.write(file, Map.of(5, new RegionFile.Chunk(big, 11), 1023, new RegionFile.Chunk(new byte[] {2, 9}, 12)));
        // the header, 5000 + 4 bytes in two sectors, then one sector
        assertEquals(8192 + 8192 + 4096, file.length());
        Map<Integer, RegionFile.Chunk> read = RegionFile.read(file);
        assertEquals(2, read.size());
        assertArrayEquals(big, read.get(5).payload());
        assertEquals(11, read.get(5).timestamp());
        assertArrayEquals(new byte[] {2, 9}, read.get(1023).payload());
        assertEquals(12, read.get(1023).timestamp());

        // the last chunk now runs past the end of the file
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Keeps the header and the two-sector chunk, but only 5 bytes of the last sector, so
            // chunk 1023 is incomplete.
            raf.setLength(8192 + 8192 + 5);
        }
        assertEquals(Set.of(5), RegionFile.read(file).keySet());

        // An empty chunk map deletes the file.
        RegionFile.write(file, Map.of());
        assertFalse(file.exists());
    }
}
