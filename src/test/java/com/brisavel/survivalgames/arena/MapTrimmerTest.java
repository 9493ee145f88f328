/*
 * Tests MapTrimmer's chunk classification, its analyse and trim of a map folder, and its
 * chunk-area arithmetic, working on region files written into a temporary folder. Chunks are built
 * as NBT by chunk(), blocks() and the recursive tag(): a compression byte, then zlib-compressed
 * tags. In the trim test, analyse must predict exactly the Result that trim later returns, and
 * trim must back up each file it changes to a zip before changing it.
 */
package com.brisavel.survivalgames.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.arena.MapTrimmer.Kind;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapTrimmerTest {

    /**
     * A fresh map folder for each test.
     */
    @TempDir
    File map;

    @Test
    void classifyRemovesOnlyProvenAirOrUnfinishedChunks() throws IOException {
        // Only air kinds in the palette, so it classifies as EMPTY unless an entity chunk holds
        // entities.
        RegionFile.Chunk air = blocks("minecraft:air", "minecraft:cave_air");
        assertEquals(Kind.EMPTY, MapTrimmer.classify(air, null));
        assertEquals(Kind.EMPTY, MapTrimmer.classify(air, chunk(Map.of("Entities", List.of()))));
        assertEquals(Kind.KEEP, MapTrimmer.classify(air, chunk(Map.of("Entities", List.of(Map.of("id", "minecraft:pig"))))));
        assertEquals(Kind.KEEP, MapTrimmer.classify(blocks("minecraft:air", "minecraft:stone"), null));
        // A status short of full with no sections counts as UNFINISHED.
        assertEquals(Kind.UNFINISHED, MapTrimmer.classify(chunk(Map.of("Status", "minecraft:noise", "sections", List.of())), null));
        // Air blocks alone would be empty, but the chest block entity keeps the chunk.
        assertEquals(Kind.KEEP, MapTrimmer.classify(chunk(Map.of("sections", List.of(
                Map.of("block_states", Map.of("palette", List.of(Map.of("Name", "minecraft:air"))))),
                "block_entities", List.of(Map.of("id", "minecraft:chest")))), null));
        // no block data, no palette, or an unreadable payload: kept to be safe
        assertEquals(Kind.KEEP, MapTrimmer.classify(chunk(Map.of("sections", List.of(Map.of("biomes", Map.of())))), null));
        assertEquals(Kind.KEEP, MapTrimmer.classify(chunk(Map.of("sections", List.of(Map.of("block_states", Map.of())))), null));
        // Compression byte 2 says zlib, but the following bytes don't inflate, so the chunk is
        // kept.
        assertEquals(Kind.KEEP, MapTrimmer.classify(new RegionFile.Chunk(new byte[] {2, 1, 2, 3}, 0), null));
    }

    @Test
    void trimRemovesEmptyAndOutsideChunksAndBacksThemUp() throws IOException {
        File region = new File(map, "region/r.0.0.mca");
        File entities = new File(map, "entities/r.0.0.mca");
        Files.createDirectories(region.getParentFile().toPath());
        Files.createDirectories(entities.getParentFile().toPath());
        // chunks (0,0) air, (1,0) stone, (2,0) unfinished, (20,5) stone outside the area
        RegionFile.write(region, Map.of(0, blocks("minecraft:air"), 1, blocks("minecraft:stone"),
                2, chunk(Map.of("Status", "minecraft:noise", "sections", List.of())), 5 * 32 + 20, blocks("minecraft:stone")));
        // The only entity chunk sits at the outside chunk, so trimming that chunk empties the
        // entity file.
        RegionFile.write(entities, Map.of(5 * 32 + 20, chunk(Map.of("Entities", List.of(Map.of("id", "minecraft:cow"))))));
        // Area arguments are minX, minZ, maxX, maxZ in chunks, here chunks 0 to 3 on both axes.
        List<MapTrimmer.Area> keep = List.of(new MapTrimmer.Area(0, 0, 3, 3));
        // Measured before any trim, since the result reports the map's size as it was.
        long size = MapTrimmer.size(map);
        // 3 region chunks and the only entity chunk of one sector each, plus the emptied entity file's header
        MapTrimmer.Result expected = new MapTrimmer.Result(4, 2, 1, size, 4 * 4096 + 8192, true);

        // Analysis reports the plan but leaves all four region chunks in place.
        assertEquals(expected, MapTrimmer.analyse(map, keep));
        assertEquals(4, RegionFile.read(region).size());
        assertFalse(MapTrimmer.isVoid(map));

        File backup = new File(map, "backup/trim.zip");
        // Trim must free what analyse predicted.
        assertEquals(expected, MapTrimmer.trim(map, keep, backup));
        // Only the stone chunk inside the area remains.
        assertEquals(Set.of(1), RegionFile.read(region).keySet());
        // An entity file left with no chunks is deleted, not kept as a bare header.
        assertFalse(entities.exists());
        assertTrue(MapTrimmer.isVoid(map));
        try (ZipFile zip = new ZipFile(backup)) {
            Set<String> names = new HashSet<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            // The backup holds each changed file under its path relative to the map.
            assertEquals(Set.of("region/r.0.0.mca", "entities/r.0.0.mca"), names);
        }
    }

    @Test
    void areaAroundCoversTouchedChunksPlusMargin() {
        // The third argument is a full width. 100 around 0 covers blocks -50 to 50, chunks -4 to
        // 3, and margin 1 widens them to -5..4.
        assertEquals(new MapTrimmer.Area(-5, -5, 4, 4), MapTrimmer.Area.around(0, 0, 100, 1));
        // Width 1 around x -0.5 spans blocks -1 to 0 (chunks -1 and 0). Around z 20 it spans 19.5
        // to 20.5, all in chunk 1, with no margin.
        assertEquals(new MapTrimmer.Area(-1, 1, 0, 1), MapTrimmer.Area.around(-0.5, 20, 1, 0));
    }

    /**
     * A fully generated chunk with one section whose palette lists the given block names.
     */
    private static RegionFile.Chunk blocks(String... names) throws IOException {
        List<Object> palette = Arrays.stream(names).map(name -> (Object) Map.of("Name", name)).toList();
        return chunk(Map.of("Status", "minecraft:full", "sections", List.of(Map.of("block_states", Map.of("palette", palette)))));
    }

    /** A zlib compressed chunk of strings, lists and compounds. */
    private static RegionFile.Chunk chunk(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compression byte 2 marks zlib, matching the DeflaterOutputStream that follows.
        bytes.write(2);
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeByte(10);
            // The root compound is written with an empty name before its contents.
            out.writeUTF("");
            tag(out, root);
        }
        return new RegionFile.Chunk(bytes.toByteArray(), 0);
    }

    private static int type(Object value) {
        // NBT tag ids: 8 string, 9 list, 10 compound; any other value is treated as a map.
        return value instanceof String ? 8 : value instanceof List ? 9 : 10;
    }

    private static void tag(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String text) {
            out.writeUTF(text);
        } else if (value instanceof List<?> list) {
            // An empty list gets element type 0, the end tag, as the format needs for empty lists.
            out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
            out.writeInt(list.size());
            for (Object element : list) tag(out, element);
        } else {
            // Each map entry is written as type, name and value. Compound order does not matter in
            // NBT, so Map.of's unspecified order is fine.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.writeByte(type(entry.getValue()));
                out.writeUTF((String) entry.getKey());
                tag(out, entry.getValue());
            }
            // End tag closing the compound.
            out.writeByte(0);
        }
    }
}
