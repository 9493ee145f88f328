package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: values stored under keys.
 */
public interface PersistentDataContainer extends PersistentDataContainerView {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    void remove(NamespacedKey key);
}
