package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: the material tags this project checks.
 *
 * @param <T> the tagged type
 */
public interface Tag<T> {

    Tag<Material> LOGS = material -> material.name().endsWith("_LOG") || material.name().endsWith("_WOOD")
            || material.name().endsWith("_STEM") || material.name().endsWith("_HYPHAE");
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");

    boolean isTagged(T item);
}
