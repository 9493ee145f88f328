package org.bukkit.configuration;

/**
 * Stand-in for the server API type of this name, not the real one: a configuration held in memory.
 */
public class MemoryConfiguration extends MemorySection {

    /** Values written in place of unset paths when the options say to copy defaults. */
    protected final java.util.Map<String, Object> defaults = new java.util.LinkedHashMap<>();

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }
}
