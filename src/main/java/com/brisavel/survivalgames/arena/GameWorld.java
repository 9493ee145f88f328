package com.brisavel.survivalgames.arena;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.files.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.BlockVector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A world used for a game or the lobby - a copy of a map, or a generated world when there is no map.
 *
 * The copy is done through {@link com.brisavel.survivalgames.files.FileJobs}, so the server doesn't
 * freeze while big maps get copied.
 */
public class GameWorld {

    public static final String TEMP_PREFIX = "sg_";
    public static final String KEPT_PREFIX = "sgvaro_";

    /** files that belong to the server, the players or the plugin - they are never copied into a map */
    private static final Set<String> SKIPPED_FILES = Set.of(
            "level.dat", "level.dat_old", "DIM-1", "DIM1", "dimensions", "playerdata", "players",
            "advancements", "stats", "datapacks", MapTrimmer.MARKER
    );
    /** copying a map slower than this gets reported on the console with a hint to /sg map trim */
    public static final long SLOW_COPY_MILLIS = 2000;
    private static final Map<File, Long> COPY_MILLIS = new ConcurrentHashMap<>();
    private static final String METADATA_FILE = "data/paper/metadata.dat";

    @Nullable
    private static File dimensionsFolder;

    @Nullable
    private final File map;
    @Nullable
    private final Long seed;
    private final String worldName;
    private final boolean kept;

    private boolean prepared;
    @Nullable
    private CompletableFuture<Void> copy;
    @Nullable
    private World world;

    /**
     * Creates a game world - it gets named {@link #TEMP_PREFIX}+name ({@link #KEPT_PREFIX} when kept)
     *
     * @param map  folder of the map - or null for a generated world
     * @param seed seed of the world, null for the default one
     * @param name name the world gets named after
     * @param kept keep the world after the game - see {@link #KEPT_PREFIX}
     */
    public GameWorld(@Nullable File map, @Nullable Long seed, String name, boolean kept) {
        this.map = map;
        this.seed = seed;
        this.kept = kept;
        // The prefix and lower casing make the name a valid minecraft key for {@link #load()};
        // "Arena1" becomes "sg_arena1", or "sgvaro_arena1" when kept.
        this.worldName = ((kept ? KEPT_PREFIX : TEMP_PREFIX) + name).toLowerCase(Locale.ROOT);
    }

    /**
     * The folder game worlds live in - the parent of the main world folder unless it was set
     *
     * @return game world folder
     */
    public static File getDimensionsFolder() {
        if (dimensionsFolder != null) {
            return dimensionsFolder;
        }
        // Falls back to the folder of the first loaded world, so this needs at least one world to
        // be loaded.
        return Bukkit.getWorlds().getFirst().getWorldFolder().getParentFile();
    }

    /**
     * Where the world persists its data - a namespace sibling of the dimension folder, not inside it
     *
     * @param world the world
     * @return its world folder
     */
    public static File getFolder(World world) {
        NamespacedKey key = world.getKey();
        // The namespace folder sits next to the dimensions folder: key minecraft:sg_x resolves to
        // ../minecraft/sg_x.
        File parent = getDimensionsFolder().getParentFile();
        return new File(parent, key.getNamespace() + "/" + key.getKey());
    }

    /**
     * Overrides the folder game worlds are created in
     *
     * @param folder the dimension folder, null for the default one
     */
    public static void setDimensionsFolder(@Nullable File folder) {
        GameWorld.dimensionsFolder = folder;
    }

    /**
     * Checks if the given world belongs to this plugin - its temporary worlds as well as the kept ones
     *
     * @param world the world to check
     * @return is a plugin world
     */
    public static boolean isPluginWorld(@Nullable World world) {
        if (world == null) {
            return false;
        }
        String name = world.getName();
        return name.startsWith(TEMP_PREFIX) || name.startsWith(KEPT_PREFIX);
    }

    /**
     * Unloads and deletes all temporary game worlds left from the previous server session
     */
    public static void deleteLeftovers() {
        for (World world : Bukkit.getWorlds()) {
            // Temporary worlds are unloaded without saving first, so their folders can be deleted
            // below while the server still runs.
            if (world.getName().startsWith(TEMP_PREFIX)) {
                Bukkit.unloadWorld(world, false);
            }
        }
        // Only folders with the temporary prefix go, so kept worlds ({@link #KEPT_PREFIX}) and the
        // copy folders "sg_copy_" (which also start with "sg_") are removed together; listFiles
        // returns null when the folder can't be read.
        File[] folders = getDimensionsFolder().listFiles(file -> file.isDirectory() && file.getName().startsWith(TEMP_PREFIX));
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            Debug.info("Deleting leftover world " + folder.getName());
            FileManager.deleteDirectory(folder);
        }
    }

    /**
     * The root of a map the game copies - the overworld folder inside the map when it has one,
     * the map folder itself otherwise
     *
     * @param map map folder
     * @return root of the world data
     */
    public static File getMapData(File map) {
        File overworld = new File(map, "dimensions/minecraft/overworld");
        return overworld.isDirectory() ? overworld : map;
    }

    /**
     * Where the world gets loaded from
     *
     * @return world folder of the dimensions folder
     */
    public File getWorldFolder() {
        return new File(getDimensionsFolder(), worldName);
    }

    /**
     * Marks the world folder as ready - there is nothing left to copy from a map.
     */
    public void setPrepared() {
        this.prepared = true;
    }

    /**
     * The world folder is already persisted - only kept worlds are reused, so the
     * same folder can be loaded again
     *
     * @return world folder already exists
     */
    public boolean exists() {
        return this.kept && getWorldFolder().isDirectory();
    }

    /**
     * Checks if the world is still unloaded and is missing its persisted folder
     *
     * @return has to be copied from the map
     */
    private boolean needsCopy() {
        // A loaded, prepared or kept and existing world never gets copied again; a generated world
        // (no map) has nothing to copy.
        return map != null && world == null && !prepared && !exists();
    }

    /**
     * Starts copying the map in the background through {@link com.brisavel.survivalgames.files.FileJobs} -
     * returns a completed future if there is nothing to copy
     *
     * @return future of the background copy
     */
    public CompletableFuture<Void> prepare() {
        // A running or finished copy is shared, so calling prepare twice never starts a second job
        // on the same folder.
        if (copy != null) {
            return copy;
        }
        if (!needsCopy()) {
            return CompletableFuture.completedFuture(null);
        }
        File source = map;
        File from = getMapData(source);
        File to = getWorldFolder();
        // The temporary folder shares the parent of the world folder, so renameTo stays on one
        // file system and usually succeeds without a copy.
        File temp = new File(to.getParentFile(), "sg_copy_" + worldName);
        copy = FileJobs.run(() -> {
            long started = System.currentTimeMillis();
            // copy into a temporary folder, so the world folder only appears once the copy is finished
            FileManager.deleteDirectory(temp);
            if (!copyMap(from, temp)) {
                FileManager.deleteDirectory(temp);
                throw new IllegalStateException("Couldn't copy map " + source + " to " + temp);
            }
            // Any earlier world folder is removed first, since renameTo fails when the target
            // exists.
            FileManager.deleteDirectory(to);
            // When the rename fails it falls back to a full copy; if that also fails, both folders
            // are removed, so no half copied world is left behind.
            if (!temp.renameTo(to) && !FileManager.copyFolder(temp, to)) {
                FileManager.deleteDirectory(temp);
                FileManager.deleteDirectory(to);
                throw new IllegalStateException("Couldn't move " + temp + " to " + to);
            }
            FileManager.deleteDirectory(temp);
            long millis = System.currentTimeMillis() - started;
            // Keyed by the map folder, so a later copy of the same map replaces the time of the
            // earlier one.
            COPY_MILLIS.put(source, millis);
            if (millis >= SLOW_COPY_MILLIS) {
                Debug.warn("Copying map '" + source.getName() + "' (" + MapTrimmer.size(from) / 1024 / 1024 + " MB) took "
                        + (millis / 100) / 10.0 + " s - /sg map trim " + source.getName() + " can make it smaller");
            }
        }, to, source);
        return copy;
    }

    /**
     * Copy time of the map during this server session
     *
     * @param map map folder
     * @return time of the most recent copy, null when the map wasn't copied since the start of the server
     */
    @Nullable
    public static Long getCopyMillis(File map) {
        return COPY_MILLIS.get(map);
    }

    /**
     * Forgets the copy time of a map - the next copy will measure it again
     *
     * @param map map folder
     */
    public static void forgetCopyMillis(File map) {
        COPY_MILLIS.remove(map);
    }

    /**
     * Prepares and loads the world - waits for the copy of the map when it has to be made
     *
     * @return the loaded world
     */
    public World load() {
        if (world != null) {
            return world;
        }
        File worldFolder = getWorldFolder();
        // Read once, before prepare() sets the copy, so the branches below see the state from
        // before this load.
        boolean fresh = isNew();
        if (fresh && this.map == null) {
            // A generated world waits for any background job on its folder, then starts from an
            // empty folder so nothing is left from an earlier world.
            FileJobs.await(worldFolder);
            FileManager.deleteDirectory(worldFolder);
        } else if (fresh) {
            try {
                prepare().join();
            } catch (CompletionException ex) {
                // A failed copy is forgotten, so the next load retries; the cause is rethrown
                // without the CompletionException wrapper.
                copy = null;
                throw ex.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(ex.getCause());
            }
        }
        WorldCreator creator = new WorldCreator(NamespacedKey.minecraft(worldName));
        if (seed != null) {
            creator.seed(seed);
        }
        ChunkGenerator generator = generator();
        if (generator != null) {
            creator.generator(generator);
        }
        World created = creator.createWorld();
        if (created == null) {
            // On a failed load the copy is forgotten and a temporary folder removed, while a kept
            // folder stays for the next attempt.
            copy = null;
            if (!this.kept) {
                FileManager.deleteDirectory(worldFolder);
            }
            throw new IllegalStateException("Couldn't load world " + worldName + " (see the log above)");
        }
        if (generator instanceof VanillaGenerator vanilla) {
            // Runs only after the world exists, since the fix needs the created world.
            vanilla.fixHeight(created);
        }
        // Only kept worlds save on their own; temporary ones are thrown away on unload.
        created.setAutoSave(kept);
        this.world = created;
        return created;
    }

    /**
     * Checks if the world folder is made fresh - a copy was started, or the folder was neither
     * kept nor prepared
     *
     * @return this load creates a new world folder
     */
    private boolean isNew() {
        return copy != null || (!exists() && !prepared);
    }

    /**
     * The generator of the world - generates nothing for void maps
     *
     * @return generator, null to use the one of the existing world
     */
    @Nullable
    ChunkGenerator generator() {
        // A trimmed map always gets the void generator, even when loaded again, so chunks missing
        // from the map never fill with terrain.
        if (MapTrimmer.isVoid(this.map)) {
            return new VoidGenerator(readSpawn(this.map));
        }
        // terrain only gets generated for new world folders - existing worlds have their own terrain
        if (!isNew()) {
            return null;
        }
        return this.map == null ? new VanillaGenerator() : VanillaGenerator.at(readSpawn(this.map));
    }

    /**
     * Generates nothing at all - the chunks missing from a trimmed map stay empty.
     */
    private static final class VoidGenerator extends ChunkGenerator {

        @Nullable
        private final BlockVector spawn;

        private VoidGenerator(@Nullable BlockVector spawn) {
            this.spawn = spawn;
        }

        @Override
        public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
            if (this.spawn == null) {
                // Without a stored spawn the spawn is placed at the minimum height, which {@link
                // #getSpawn(World)} treats as unknown and lifts onto the ground.
                return new Location(world, 0.5, unknownHeight(world), 0.5);
            }
            return new Location(world, this.spawn.getBlockX() + 0.5, this.spawn.getBlockY(), this.spawn.getBlockZ() + 0.5);
        }
    }

    /**
     * The height that counts as unknown - the lowest block of the world
     *
     * @param world the world
     * @return lowest block of it
     */
    static int unknownHeight(WorldInfo world) {
        return world.getMinHeight();
    }

    /**
     * The spawn of the world - moved onto the highest block when it lies at the bottom of the world
     *
     * @param world the world
     * @return spawn location
     */
    public static Location getSpawn(World world) {
        Location spawn = world.getSpawnLocation();
        // Any spawn above the minimum height is taken as set and returned unchanged.
        if (spawn.getBlockY() > unknownHeight(world)) {
            return spawn;
        }
        try {
            int y = world.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ(), HeightMap.MOTION_BLOCKING_NO_LEAVES);
            // A column with no block found falls back to y 64; otherwise the spawn goes one block
            // above the highest block, e.g. ground at 70 puts it at 71.
            y = y <= unknownHeight(world) ? 64 : y + 1;
            world.setSpawnLocation(spawn.getBlockX(), y, spawn.getBlockZ());
        } catch (RuntimeException ex) {
            Debug.info("Couldn't find the spawn of world " + world.getName() + ": " + ex);
        }
        return world.getSpawnLocation();
    }

    /**
     * The spawnpoint saved in the level.dat of the map
     *
     * @param map map folder, or null
     * @return spawn of the world data, null when there is none
     */
    @Nullable
    static BlockVector readSpawn(@Nullable File map) {
        if (map == null) {
            return null;
        }
        File file = new File(map, "level.dat");
        if (!file.isFile()) {
            return null;
        }
        try {
            Map<String, Object> root = RegionFile.readNbt(file);
            if (root != null && root.get("Data") instanceof Map<?, ?> data) {
                // The "spawn" compound with a three int "pos" is tried first, then the separate
                // SpawnX/SpawnY/SpawnZ integers; anything else yields null.
                if (data.get("spawn") instanceof Map<?, ?> spawn && spawn.get("pos") instanceof int[] pos && pos.length == 3) {
                    return new BlockVector(pos[0], pos[1], pos[2]);
                }
                if (data.get("SpawnX") instanceof Integer x && data.get("SpawnY") instanceof Integer y && data.get("SpawnZ") instanceof Integer z) {
                    return new BlockVector(x, y, z);
                }
            }
        } catch (IOException | RuntimeException ex) {
            Debug.info("Couldn't read the spawn of map " + map.getName() + ": " + ex);
        }
        return null;
    }

    /**
     * Forgets the map copy that was started but not loaded - its folder gets deleted
     * unless the world is kept
     */
    private void discardCopy() {
        if (copy == null) {
            return;
        }
        copy = null;
        if (this.kept) {
            return;
        }
        // The delete is queued on the folder, so it runs after the copy job that still writes
        // there.
        deleteLater(getWorldFolder());
    }

    /**
     * Copies every world part of the map into a folder - skipped are the files that
     * belong to the server or the plugin itself (see {@link #SKIPPED_FILES})
     *
     * @param from source map
     * @param to   target world folder
     * @return operation was successful
     */
    private static boolean copyMap(File from, File to) {
        // mkdirs returns false for a folder that already exists, so only a folder that still is
        // missing counts as failure.
        if (!to.mkdirs() && !to.isDirectory()) {
            return false;
        }
        File[] files = from.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (SKIPPED_FILES.contains(file.getName())) {
                continue;
            }
            if (!FileManager.copyFolder(file, new File(to, file.getName()))) {
                return false;
            }
        }
        // the Paper metadata of the source isn't kept in the copy
        new File(to, "data/paper/metadata.dat").delete();
        return true;
    }

    /**
     * Unloads the world - kept worlds get saved, temporary ones deleted
     *
     * @return unloaded
     */
    public boolean unload() {
        if (world == null) {
            // never loaded - discard a copy that was made for it
            discardCopy();
            return true;
        }
        // A world with players in it stays loaded and the call returns false, so the caller can
        // move the players out first.
        if (!world.getPlayers().isEmpty()) {
            Debug.warn("Can't unload world '" + worldName + "', there are still players in it");
            return false;
        }
        // Kept worlds are saved while unloading, temporary ones are not.
        if (!Bukkit.unloadWorld(world, this.kept)) {
            Debug.warn("Couldn't unload world '" + worldName + "'");
            return false;
        }
        this.world = null;
        copy = null;
        if (this.kept) {
            return true;
        }
        deleteLater(getWorldFolder());
        return true;
    }

    /**
     * Deletes a world folder in the background through {@link com.brisavel.survivalgames.files.FileJobs},
     * so that the server doesn't freeze when the world was big
     *
     * @param folder world folder
     */
    private static void deleteLater(File folder) {
        FileJobs.run(() -> FileManager.deleteDirectory(folder), folder);
    }

    /**
     * Unloads the world and deletes it right away - waits for a copy of the world
     * that is still running in the background
     */
    public void delete() {
        if (world != null) {
            Bukkit.unloadWorld(world, false);
            this.world = null;
        }
        copy = null;
        // Waits for a running copy, which would otherwise write into the folder again after it was
        // deleted.
        FileJobs.await(getWorldFolder());
        FileManager.deleteDirectory(getWorldFolder());
    }

    /**
     * Unloads the world and saves its changes back into the map -
     * the world folder gets deleted afterwards
     *
     * @return the world changes were saved into the map
     */
    public boolean closeAndSaveToMap() {
        if (world == null || map == null) {
            return false;
        }
        // Unloading with saving writes every change to the world folder before it is copied back.
        if (!world.getPlayers().isEmpty() || !Bukkit.unloadWorld(world, true)) {
            Debug.warn("Couldn't unload world '" + worldName + "' to save it");
            return false;
        }
        this.world = null;
        copy = null;
        File worldFolder = getWorldFolder();
        // Waits for jobs still running on the map, such as a copy started from it, before the map
        // gets overwritten.
        FileJobs.await(map);
        // Copies into the data root of the map, so maps with a dimensions layout get written back
        // to their overworld folder.
        if (!copyMap(worldFolder, getMapData(this.map))) {
            Debug.warn("Couldn't save world '" + worldName + "' to " + this.map + " - the copy is kept in " + worldFolder);
            return false;
        }
        deleteLater(worldFolder);
        return true;
    }

    @Nullable
    public World getWorld() {
        return world;
    }

    public String getWorldName() {
        return worldName;
    }

    public boolean isKept() {
        return kept;
    }

}
