package org.bukkit.event;

/**
 * Stand-in for the server API type of this name, not the real one: listeners run from LOWEST to MONITOR.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
