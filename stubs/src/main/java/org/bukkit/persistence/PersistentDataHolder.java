package org.bukkit.persistence;

/**
 * Stand-in for the server API type of this name, not the real one: something carrying a data container.
 */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
