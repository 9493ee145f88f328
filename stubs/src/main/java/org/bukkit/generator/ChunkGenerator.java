package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Stand-in for the server API type of this name, not the real one: the stand-in server generates no
 * terrain, it only asks for the fixed spawn.
 */
public abstract class ChunkGenerator {

    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }
}
