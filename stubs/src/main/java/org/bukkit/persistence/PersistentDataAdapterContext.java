package org.bukkit.persistence;

/**
 * Stand-in for the server API type of this name, not the real one: passed to data type conversions.
 */
public interface PersistentDataAdapterContext {
}
