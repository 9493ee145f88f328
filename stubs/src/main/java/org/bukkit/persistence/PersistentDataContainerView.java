package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: read access to stored values.
 */
public interface PersistentDataContainerView {

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();

    PersistentDataAdapterContext getAdapterContext();
}
