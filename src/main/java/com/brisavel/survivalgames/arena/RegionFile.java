package com.brisavel.survivalgames.arena;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.Nullable;

/**
 * A parser and writer of the Minecraft region file format ({@code .mca}).
 *
 * <p>This class decodes one region file into its chunks, each holding its
 * still-compressed NBT payload, and can write such chunks back.</p>
 */
final class RegionFile {

    /**
     * Region files are laid out in 4096-byte sectors; the header takes the first two, locations
     * then timestamps.
     */
    static final int SECTOR = 4096;

    /** The chunks are laid out on a 32x32 grid. */
    private static final int CHUNKS = 32 * 32;

    /**
     * Compression ids as stored in the first payload byte; any other value makes readNbt return
     * null.
     */
    private static final int COMPRESSION_GZIP = 1;
    private static final int COMPRESSION_ZLIB = 2;
    private static final int COMPRESSION_NONE = 3;

    /** Flag in the compression byte for payloads stored outside the region file. */
    static final int EXTERNAL = 128;

    private RegionFile() {}

    /**
     * One chunk of a region file: the still-compressed NBT payload and the last
     * save time. This is what {@link #write} accepts again.
     *
     * @param payload   The compression byte followed by the compressed NBT root.
     * @param timestamp The chunk's last-save time.
     */
    record Chunk(byte[] payload, int timestamp) {

        /**
         * The compression byte of the {@link #payload}, {@code 0} for an empty
         * payload.
         *
         * @return The compression type.
         */
        int compression() {
            return payload.length == 0 ? 0 : payload[0] & 0xFF;
        }

        /**
         * The footprint of this chunk on disk: the record aligned to its
         * 4 KiB sectors.
         *
         * @return The size in bytes.
         */
        long size() {
            // Adds the 4-byte length prefix, then rounds up to whole sectors, e.g. a 5000-byte
            // payload gives 5004 bytes and so 8192.
            return (4L + payload.length + SECTOR - 1) / SECTOR * SECTOR;
        }
    }

    /**
     * Reads all chunks of a region file.
     *
     * <p>A file shorter than its header yields no chunks; truncated chunks
     * are left out.</p>
     *
     * @param file The region file.
     * @return The chunks, keyed by their slot in the 32x32 grid.
     * @throws IOException Should the file be unreadable.
     */
    static Map<Integer, Chunk> read(final File file) throws IOException {
        final Map<Integer, Chunk> chunks = new HashMap<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            final long length = in.length();
            // A file shorter than the 8192-byte header cannot name any chunk, so it yields an
            // empty map.
            if (length < SECTOR * 2L) return chunks;
            final byte[] header = new byte[SECTOR * 2];
            in.readFully(header);
            final ByteBuffer buffer = ByteBuffer.wrap(header);
            for (int i = 0; i < CHUNKS; i++) {
                final int location = buffer.getInt(i * 4);
                final int timestamp = buffer.getInt(SECTOR + i * 4);
                // The upper three bytes of a location give the start sector; the low byte, the
                // sector count, is not used when reading.
                final long offset = (location >>> 8) * (long) SECTOR;
                // Empty slots, offsets pointing into the header, and offsets with no room for the
                // length and compression byte are skipped.
                if (location == 0 || offset < SECTOR * 2L || offset + 5 > length) continue;
                in.seek(offset);
                final int size = in.readInt();
                // The stored length counts the compression byte, so it makes up the whole payload;
                // a record running past the end of file is dropped.
                if (size <= 0 || offset + 4 + size > length) continue; // Truncated.
                final byte[] payload = new byte[size];
                in.readFully(payload);
                chunks.put(i, new Chunk(payload, timestamp));
            }
        }
        return chunks;
    }

    /**
     * Writes the chunks as a region file, in slot order, through a temporary
     * file. An empty map deletes the file.
     *
     * @param file   The region file to write.
     * @param chunks The chunks, keyed by their slot in the 32x32 grid.
     * @throws IOException Should the file be unwritable.
     */
    static void write(final File file, final Map<Integer, Chunk> chunks) throws IOException {
        // Writing nothing would leave a header-only file, so an empty map removes the region
        // instead.
        if (chunks.isEmpty()) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        // Writing beside the target and moving it over afterwards means a failed write leaves the
        // old file untouched.
        final File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        final ByteBuffer header = ByteBuffer.allocate(SECTOR * 2);
        final List<byte[]> data = new ArrayList<>();
        // Chunks are packed one after another from sector 2, in slot order, with no gaps.
        int sector = 2; // The first two sectors hold the header.
        for (int i = 0; i < CHUNKS; i++) {
            final Chunk chunk = chunks.get(i);
            if (chunk == null) continue;
            final int sectors = (int) (chunk.size() / SECTOR);
            final ByteBuffer bytes = ByteBuffer.allocate(sectors * SECTOR);
            bytes.putInt(chunk.payload().length).put(chunk.payload());
            data.add(bytes.array());
            // The sector count field is only one byte, so it is capped at 255 while the offset
            // still advances by the full count.
            header.putInt(i * 4, (sector << 8) | Math.min(sectors, 255));
            header.putInt(SECTOR + i * 4, chunk.timestamp());
            sector += sectors;
        }
        try (OutputStream out = Files.newOutputStream(temp.toPath())) {
            out.write(header.array());
            for (final byte[] bytes : data) out.write(bytes);
        }
        // Replaces the existing region file with the fully written temporary one.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Decodes the NBT root compound of a chunk.
     *
     * @param chunk The chunk.
     * @return The decoded compound, or {@code null} for an unknown compression.
     * @throws IOException Should the payload be unreadable.
     */
    @Nullable
    static Map<String, Object> readNbt(final Chunk chunk) throws IOException {
        final byte[] payload = chunk.payload();
        // Needs the compression byte plus at least one data byte.
        if (payload.length < 2) return null;
        // Skips the compression byte so the stream starts at the compressed NBT.
        final InputStream raw = new ByteArrayInputStream(payload, 1, payload.length - 1);
        final InputStream stream = switch (chunk.compression()) {
            case COMPRESSION_GZIP -> new GZIPInputStream(raw);
            case COMPRESSION_ZLIB -> new InflaterInputStream(raw);
            case COMPRESSION_NONE -> raw;
            default -> null;
        };
        if (stream == null) return null;
        return readRoot(stream);
    }

    /**
     * Decodes the NBT root compound of a gzip compressed NBT file.
     *
     * @param file The file.
     * @return The decoded compound.
     * @throws IOException Should the file be unreadable.
     */
    @Nullable
    static Map<String, Object> readNbt(final File file) throws IOException {
        return readRoot(new GZIPInputStream(Files.newInputStream(file.toPath())));
    }

    /**
     * Returns null when the first tag is not a compound (id 10); the root's name is read and
     * discarded.
     */
    @Nullable
    private static Map<String, Object> readRoot(final InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(in)) {
            if (data.readByte() != 10) return null; // The root must be a compound.
            data.readUTF(); // The root's name.
            return readCompound(data);
        }
    }

    /**
     * Reads named tags until TAG_End; tags decoding to null, the skipped arrays, are left out of
     * the map.
     */
    private static Map<String, Object> readCompound(final DataInputStream in) throws IOException {
        final Map<String, Object> compound = new HashMap<>();
        while (true) {
            final byte type = in.readByte();
            if (type == 0) return compound; // TAG_End closes the compound.
            final String name = in.readUTF();
            final Object value = readTag(in, type);
            if (value != null) compound.put(name, value);
        }
    }

    /**
     * Reads the payload of one tag. Byte and long arrays are skipped rather
     * than materialised.
     *
     * @param in   The stream.
     * @param type The tag type id.
     * @return The value, or {@code null} for skipped arrays.
     * @throws IOException Should the tag be malformed.
     */
    @Nullable
    private static Object readTag(final DataInputStream in, final byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte(); // Byte
            case 2 -> in.readShort(); // Short
            case 3 -> in.readInt(); // Int
            case 4 -> in.readLong(); // Long
            case 5 -> in.readFloat(); // Float
            case 6 -> in.readDouble(); // Double
            case 7 -> skip(in, 1); // Byte array
            case 8 -> in.readUTF(); // String
            case 9 -> { // List
                final byte elementType = in.readByte();
                final int length = in.readInt();
                // The initial capacity is clamped to 0..4096, so a negative or huge length from
                // the file cannot trigger a large allocation up front.
                final List<Object> list = new ArrayList<>(Math.max(0, Math.min(length, 4096)));
                // A negative length reads no elements and yields an empty list.
                for (int i = 0; i < length; i++) list.add(readTag(in, elementType));
                yield list;
            }
            case 10 -> readCompound(in); // Compound
            case 11 -> { // Int array
                final int[] array = new int[in.readInt()];
                for (int i = 0; i < array.length; i++) array[i] = in.readInt();
                yield array;
            }
            case 12 -> skip(in, 8); // Long array
            default -> throw new IOException("Unknown NBT tag " + type);
        };
    }

    /** Skips an array, returning {@code null}. */
    @Nullable
    private static Object skip(final DataInputStream in, final int size) throws IOException {
        final int length = in.readInt();
        // The length times the element size, e.g. 256 longs skip 2048 bytes; the multiplication is
        // done in long so it cannot overflow int.
        in.skipNBytes((long) length * size);
        return null;
    }
}
