package org.bukkit.block.sign;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum Side {
    FRONT,
    BACK
}
