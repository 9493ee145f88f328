package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/**
 * Stand-in for the server API type of this name, not the real one: settings of a world to create or load.
 */
public class WorldCreator {

    private final String name;
    private final NamespacedKey key;
    private long seed = new java.util.Random().nextLong();
    private ChunkGenerator generator;

    /**
     * A null name or key is accepted here; Bukkit's constructor throws IllegalArgumentException
     * for either.
     */
    public WorldCreator(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    public WorldCreator(NamespacedKey key) {
        this(key.getKey(), key);
    }

    public WorldCreator(String name) {
        this(name, NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT)));
    }

    public NamespacedKey key() {
        return key;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
