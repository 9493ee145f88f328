package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
