package org.bukkit.configuration;

/**
 * Stand-in for the server API type of this name, not the real one: a configuration held in memory.
 */
public class MemoryConfiguration extends MemorySection {
}
