package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isEntitiesLoaded();

    boolean load();
}
