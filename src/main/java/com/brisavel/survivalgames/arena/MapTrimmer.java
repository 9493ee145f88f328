package com.brisavel.survivalgames.arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Trims maps - removes chunks that hold nothing but air, and optionally the chunks outside of given areas.
 *
 * A map whose empty chunks were removed carries a {@link #MARKER} and generates no terrain
 * when it's played on (see {@link GameWorld#generator()}).
 *
 * The regions get processed one at a time.
 */
public final class MapTrimmer {

    /** File that marks a trimmed map - its missing chunks stay empty in the games */
    public static final String MARKER = "sg-map.yml";

    /**
     * Matches region file names like r.-1.2.mca; group 1 is the region x and group 2 the region z.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /** block states that count as empty */
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");
    /** the chunk status a finished chunk persists with */
    private static final Set<String> FULL = Set.of("full", "minecraft:full");
    /** region folders that get processed - every one of them stores chunk scoped data */
    private static final List<String> FOLDERS = List.of("region", "entities", "poi");

    private MapTrimmer() {
    }

    /** How much a persisted chunk is worth keeping */
    enum Kind {
        /** carries data worth preserving */
        KEEP,
        /** holds nothing but air */
        EMPTY,
        /** wasn't fully generated */
        UNFINISHED
    }

    /**
     * A rectangle of chunks to keep
     *
     * @param minX west border, in chunks
     * @param minZ north border, in chunks
     * @param maxX east border, in chunks
     * @param maxZ south border, in chunks
     */
    public record Area(int minX, int minZ, int maxX, int maxZ) {

        /**
         * The area around a point the game could be played in
         *
         * @param centerX center x
         * @param centerZ center z
         * @param size    side length, in blocks
         * @param margin  extra chunks around the area
         * @return area made of the chunks the square touches, plus the margin
         */
        public static Area around(double centerX, double centerZ, int size, int margin) {
            // A size of 100 around x 0 spans -50..50, which is chunks -4..3 before the margin.
            double half = size / 2.0;
            return new Area(
                    chunkOf(centerX - half) - margin, chunkOf(centerZ - half) - margin,
                    chunkOf(centerX + half) + margin, chunkOf(centerZ + half) + margin
            );
        }

        private static int chunkOf(double coordinate) {
            // Math.floor rounds negative coordinates toward minus infinity: -1 is chunk -1, not 0.
            return (int) Math.floor(coordinate / 16.0);
        }

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * What a trim changed or would change
     *
     * @param chunks  chunks the map contained before
     * @param empty   empty or unfinished chunks that were/would be removed
     * @param outside chunks that were/would be removed for being outside of the areas
     * @param size    size of the map before
     * @param removed bytes the removal frees
     * @param voided  empty chunks were removed - the map generates no terrain
     */
    public record Result(int chunks, int empty, int outside, long size, long removed, boolean voided) {

        /**
         * All chunks that were/would be removed
         *
         * @return removed chunks
         */
        public int total() {
            return empty + outside;
        }

    }

    /**
     * Checks if a chunk holds nothing but air
     *
     * @param chunk    persisted chunk
     * @param entities persisted entity data of the chunk
     * @return chunk is empty
     */
    static boolean isEmpty(RegionFile.Chunk chunk, @Nullable RegionFile.Chunk entities) {
        return classify(chunk, entities) == Kind.EMPTY;
    }

    /**
     * Decides how much a chunk is worth keeping
     *
     * @param chunk    persisted chunk
     * @param entities persisted entity data of the chunk
     * @return worth of the chunk
     */
    static Kind classify(RegionFile.Chunk chunk, @Nullable RegionFile.Chunk entities) {
        try {
            Map<String, Object> nbt = RegionFile.readNbt(chunk);
            // A chunk is only removed after positive proof; any missing or unexpected structure
            // keeps it.
            if (nbt == null || !(nbt.get("sections") instanceof List<?> sections)) {
                return Kind.KEEP; // unreadable or without sections - keep it
            }
            if (entities != null) {
                Map<String, Object> entityNbt = RegionFile.readNbt(entities);
                // An entity file whose data is missing, unreadable or non empty keeps the chunk.
                if (entityNbt == null || !(entityNbt.get("Entities") instanceof List<?> list) || !list.isEmpty()) {
                    return Kind.KEEP;
                }
            }
            // entities stored in the chunk file itself
            if (nbt.get("Entities") instanceof List<?> old && !old.isEmpty()) {
                return Kind.KEEP;
            }
            Object status = nbt.get("Status");
            // A chunk without any status is treated as finished; any status other than full is
            // unfinished.
            if (status != null && !FULL.contains(String.valueOf(status))) {
                return Kind.UNFINISHED;
            }
            if (nbt.get("block_entities") instanceof List<?> blockEntities && !blockEntities.isEmpty()) {
                return Kind.KEEP;
            }
            boolean blocks = false;
            for (Object section : sections) {
                // Sections without block states carry no blocks and are skipped.
                if (!(section instanceof Map<?, ?> map) || !(map.get("block_states") instanceof Map<?, ?> states)) {
                    continue;
                }
                if (!(states.get("palette") instanceof List<?> palette)) {
                    return Kind.KEEP; // no palette to check - keep it to be safe
                }
                for (Object block : palette) {
                    // A single palette entry that isn't air, or isn't a map, keeps the whole
                    // chunk.
                    if (!(block instanceof Map<?, ?> state) || !AIR.contains(String.valueOf(state.get("Name")))) {
                        return Kind.KEEP;
                    }
                }
                blocks = true;
            }
            // chunks without any block data are kept
            return blocks ? Kind.EMPTY : Kind.KEEP;
        } catch (IOException | RuntimeException ex) {
            return Kind.KEEP; // unreadable chunks are never deleted
        }
    }

    /**
     * Total size of a folder
     *
     * @param folder map or world folder
     * @return size in bytes, 0 when it can't be read
     */
    public static long size(File folder) {
        if (!folder.isDirectory()) {
            // A plain file gives its own length; a path that doesn't exist gives 0.
            return folder.length();
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            return walk.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        } catch (IOException | RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Checks if a map carries the trim marker
     *
     * @param map map folder, null never counts as void
     * @return the map carries the trim marker
     */
    public static boolean isVoid(@Nullable File map) {
        if (map == null) {
            return false;
        }
        File marker = new File(map, MARKER);
        return marker.isFile() && YamlConfiguration.loadConfiguration(marker).getBoolean("void");
    }

    /**
     * Measures what a trim would do to the map, without changing a single file
     *
     * @param map  map folder
     * @param keep chunks outside of these areas count as removed - null keeps them
     * @return what the trim would change
     * @throws IOException on corrupt or unreadable files
     */
    public static Result analyse(File map, @Nullable List<Area> keep) throws IOException {
        return run(map, keep, null);
    }

    /**
     * Removes empty chunks and chunks outside of the areas, copying the changed files into a backup first
     *
     * @param map    map folder to trim
     * @param keep   chunks outside of these areas get removed - null keeps them
     * @param backup zip file to copy the untrimmed files into
     * @return what was changed
     * @throws IOException on corrupt or unreadable files
     */
    public static Result trim(File map, @Nullable List<Area> keep, File backup) throws IOException {
        return run(map, keep, backup);
    }

    /**
     * Streams the backup zip, so it isn't held in memory
     */
    private static final class Backup {

        private final File target;
        private final File temp;
        @Nullable
        private ZipOutputStream zip;

        private Backup(File target) {
            this.target = target;
            this.temp = new File(target.getParentFile(), target.getName() + ".tmp");
        }

        /** copies a file into the backup before it gets changed */
        void add(String name, File file) throws IOException {
            if (this.zip == null) {
                File parent = this.target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Couldn't create " + parent);
                }
                this.zip = new ZipOutputStream(Files.newOutputStream(this.temp.toPath()));
            }
            this.zip.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), this.zip);
            this.zip.closeEntry();
        }

        /** the zip only takes its name once it is complete */
        void close() throws IOException {
            if (this.zip == null) {
                // A trim that changed nothing writes no zip at all and leaves any older backup in
                // place.
                return; // nothing was backed up - no empty zip gets written
            }
            this.zip.close();
            // The zip is written under .tmp and only renamed at the end, so a failed trim never
            // leaves a half written backup under the real name.
            Files.move(this.temp.toPath(), this.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

    }

    /**
     * The shared run of {@link #analyse} and {@link #trim} - so both count exactly the same chunks
     *
     * @param map    map folder
     * @param keep   areas to keep, null keeps everything
     * @param backup backup file when a trim should be done, null on a dry run
     * @return what was (to be) changed
     * @throws IOException on corrupt or unreadable files
     */
    private static Result run(File map, @Nullable List<Area> keep, @Nullable File backup) throws IOException {
        File data = GameWorld.getMapData(map);
        long size = size(map);
        int total = 0;
        int removed = 0;
        int outside = 0;
        boolean voided = false;
        long freed = 0;
        // A null backup means a dry run: everything is counted but no file is changed.
        Backup zip = backup == null ? null : new Backup(backup);
        try {
            for (String name : regionNames(data)) {
                Matcher matcher = REGION.matcher(name);
                if (!matcher.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));

                // one region of every folder is loaded into memory at a time
                Map<String, Map<Integer, RegionFile.Chunk>> files = new HashMap<>();
                for (String folder : FOLDERS) {
                    File file = new File(data, folder + "/" + name);
                    files.put(folder, file.isFile() ? RegionFile.read(file) : new HashMap<>());
                }

                Map<Integer, RegionFile.Chunk> blocks = files.get("region");
                Set<Integer> indices = new HashSet<>();
                // The indices are gathered from all folders, so entity or poi data of a chunk
                // without blocks is still removed when it lies outside the areas.
                files.values().forEach(chunks -> indices.addAll(chunks.keySet()));
                Set<Integer> remove = new HashSet<>();
                for (int index : indices) {
                    // Index bits 0-4 are the local x and bits 5-9 the local z: in region (1,-1),
                    // index 33 is chunk (33, -31).
                    int x = regionX * 32 + (index & 0x1F);
                    int z = regionZ * 32 + (index >> 5);
                    boolean inRegion = blocks.containsKey(index);
                    if (inRegion) {
                        // Only chunks with block data are counted, so outside counts only those
                        // too.
                        total++;
                    }
                    if (keep != null && keep.stream().noneMatch(area -> area.contains(x, z))) {
                        remove.add(index);
                        if (inRegion) {
                            outside++;
                        }
                    } else if (inRegion) {
                        // Chunks inside the areas are only removed when they are empty or
                        // unfinished; unfinished chunks don't make the map void.
                        Kind kind = classify(blocks.get(index), files.get("entities").get(index));
                        if (kind != Kind.KEEP) {
                            remove.add(index);
                            removed++;
                            voided |= kind == Kind.EMPTY;
                        }
                    }
                }
                if (remove.isEmpty()) {
                    continue;
                }
                freed += rewrite(data, name, files, remove, zip);
                // external chunk files (.mcc) of the removed chunks
                for (int index : remove) {
                    String external = "c." + (regionX * 32 + (index & 0x1F)) + "." + (regionZ * 32 + (index >> 5)) + ".mcc";
                    File file = new File(data, "region/" + external);
                    if (file.isFile()) {
                        freed += file.length();
                        if (zip != null) {
                            zip.add("region/" + external, file);
                            // Each external file is backed up before it is deleted; a dry run only
                            // counts its size.
                            Files.delete(file.toPath());
                        }
                    }
                }
            }
        } finally {
            if (zip != null) {
                // The backup is closed even when an exception stops the trim, so the files copied
                // so far are kept.
                zip.close();
            }
        }
        // the marker is only written by a real trim that removed empty chunks
        if (zip != null && voided) {
            writeMarker(map);
        }
        return new Result(total, removed, outside, size, freed, voided);
    }

    /**
     * Rewrites one region of every folder without the removed chunks - each file is backed up
     * right before it gets changed
     *
     * @param data   world data root
     * @param region region file name
     * @param files  region file contents
     * @param remove chunk indices to remove
     * @param zip    backup to copy changed files into, null on a dry run
     * @return bytes freed on disk
     * @throws IOException on unreadable or unwritable files
     */
    private static long rewrite(File data, String region, Map<String, Map<Integer, RegionFile.Chunk>> files, Set<Integer> remove, @Nullable Backup zip) throws IOException {
        long freed = 0;
        for (String folder : FOLDERS) {
            Map<Integer, RegionFile.Chunk> file = files.get(folder);
            if (file.isEmpty()) {
                continue;
            }
            int before = file.size();
            for (int index : remove) {
                RegionFile.Chunk chunk = file.remove(index);
                if (chunk != null) {
                    freed += chunk.size();
                }
            }
            // 8192 bytes is the header of a region file, two 4096 byte tables.
            if (file.isEmpty()) {
                // no chunk left in this file - its header is freed as well
                freed += 8192;
            }
            // an untouched file needs neither a backup nor a rewrite
            if (zip != null && file.size() != before) {
                File target = new File(data, folder + "/" + region);
                // The file is backed up before it is rewritten, so the zip always holds the
                // untrimmed version.
                zip.add(folder + "/" + region, target);
                RegionFile.write(target, file);
            }
        }
        return freed;
    }

    /**
     * Region file names of all processed folders
     *
     * @param data world data root
     * @return file names like r.0.0.mca
     */
    private static Set<String> regionNames(File data) {
        Set<String> names = new HashSet<>();
        for (String folder : FOLDERS) {
            String[] files = new File(data, folder).list();
            if (files != null) {
                // A name found in several folders is processed once, since it is a set.
                names.addAll(List.of(files));
            }
        }
        return names;
    }

    /**
     * Marks a trimmed map
     *
     * @param map map folder
     * @throws IOException on an unwritable map folder
     */
    private static void writeMarker(File map) throws IOException {
        YamlConfiguration marker = new YamlConfiguration();
        marker.options().setHeader(List.of("Written by /sg map trim: its empty chunks have been removed, so the chunks that aren't in the map stay empty in the games (no terrain is generated next to the map)."));
        marker.set("void", true);
        marker.save(new File(map, MARKER));
    }

}
