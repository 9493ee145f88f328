package org.bukkit.attribute;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum Attribute {
    MAX_HEALTH
}
