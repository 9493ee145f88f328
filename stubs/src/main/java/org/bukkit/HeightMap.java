package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum HeightMap {
    MOTION_BLOCKING,
    MOTION_BLOCKING_NO_LEAVES
}
