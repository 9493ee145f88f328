package com.brisavel.survivalgames.arena;

import com.brisavel.survivalgames.Debug;

import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.BlockVector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chunk generator that leaves all generation to vanilla.
 *
 * <p>Only the spawn decision is customised: either a fixed spawn, or a point
 * on land near the center.</p>
 */
class VanillaGenerator extends ChunkGenerator {

    /** The distance between the biome checks when looking for land. */
    private static final int STEP = 32;
    /** How far the spawn search looks before giving up. */
    private static final int MAX_DISTANCE = 1024;

    /**
     * The spawn found on land, later raised onto the terrain by
     * {@link #fixHeight(World)}.
     */
    @Nullable
    private Location spawn;

    /** An explicitly fixed spawn, or {@code null} to derive it from the terrain. */
    @Nullable
    private final BlockVector fixed;

    /**
     * Derives the spawn from the terrain rather than fixing it.
     */
    VanillaGenerator() {
        this(null);
    }

    private VanillaGenerator(@Nullable final BlockVector fixed) {
        this.fixed = fixed;
    }

    /**
     * Fixes the spawn to the given block, instead of computing it from the
     * terrain.
     *
     * @param spawn The spawn location, or {@code null} for the center at an
     *              unknown height.
     * @return The generator.
     */
    static VanillaGenerator at(@Nullable final BlockVector spawn) {
        // Integer.MIN_VALUE marks an unknown height, resolved when the spawn is asked for.
        return new VanillaGenerator(spawn == null
                ? new BlockVector(0, Integer.MIN_VALUE, 0) // Unknown height
                : spawn);
    }

    @Override
    public boolean shouldGenerateNoise() {
        return true;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return true;
    }

    @Override
    public boolean shouldGenerateCaves() {
        return true;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return true;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return true;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return true;
    }

    @Override
    public Location getFixedSpawnLocation(@NotNull final World world, @NotNull final Random random) {
        if (fixed != null) {
            // An unknown height is derived from the world.
            final int y = fixed.getBlockY() == Integer.MIN_VALUE
                    ? GameWorld.unknownHeight(world)
                    : fixed.getBlockY();
            return new Location(world, fixed.getBlockX() + 0.5, y, fixed.getBlockZ() + 0.5);
        }
        // The search only picks x and z; the height is set one above sea level until fixHeight
        // places it on the terrain.
        final int y = world.getSeaLevel() + 1;
        final int[] land = findLand(world);
        spawn = new Location(world, land[0] + 0.5, y, land[1] + 0.5);
        // A copy is returned so the caller cannot change the stored spawn that fixHeight later
        // uses.
        return spawn.clone();
    }

    /**
     * Expands outwards from the center in square rings until a point's biome
     * counts as land. Falls back to the center.
     *
     * @param world The world to search in.
     * @return The point's x and z coordinate.
     */
    private static int[] findLand(final WorldInfo world) {
        // Only a full World can be queried for biomes; anything else falls back to the center.
        if (!(world instanceof final World bukkit)) return new int[]{0, 0};
        try {
            final int y = bukkit.getSeaLevel();
            for (int distance = 0; distance <= MAX_DISTANCE; distance += STEP) {
                for (int x = -distance; x <= distance; x += STEP) {
                    for (int z = -distance; z <= distance; z += STEP) {
                        // Only points on the ring's border are checked, since inner points were
                        // covered by smaller rings; at distance 0 this is just the center.
                        if (Math.max(Math.abs(x), Math.abs(z)) != distance) continue;
                        if (isLand(bukkit.getBiome(x, y, z))) return new int[]{x, z};
                    }
                }
            }
        } catch (final RuntimeException exception) {
            // A failed biome lookup is logged and the search falls back to the center.
            Debug.info("Couldn't check the biomes of world " + bukkit.getName() + ": " + exception);
        }
        return new int[]{0, 0};
    }

    /**
     * Checks whether a biome counts as land, by its key: no ocean or river.
     *
     * @param biome The biome.
     * @return Whether it is land.
     */
    static boolean isLand(final Biome biome) {
        final String key = biome.getKey().getKey();
        return !key.contains("ocean") && !key.contains("river");
    }

    /**
     * Places the spawn on the highest block of its column. The chunk is
     * loaded asynchronously first, as it might not be loaded yet.
     *
     * @param world The world.
     */
    void fixHeight(final World world) {
        // Does nothing for a fixed spawn, or before getFixedSpawnLocation has computed one.
        if (spawn == null) return;
        final Location location = spawn;
        // Block coordinates shifted right by 4 give the chunk coordinates, e.g. x 40 is chunk 2.
        world.getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4).thenAccept(chunk -> {
            // Leaves are ignored by this height map, so the spawn lands on the ground below trees
            // rather than on top of them.
            final int y = world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ(),
                    HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
            world.setSpawnLocation(location.getBlockX(), y, location.getBlockZ());
        }).exceptionally(exception -> {
            Debug.info("Couldn't set the spawn of world " + world.getName() + ": " + exception);
            return null;
        });
    }
}
