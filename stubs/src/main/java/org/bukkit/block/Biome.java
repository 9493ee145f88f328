package org.bukkit.block;

import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Biome {

    Biome PLAINS = () -> NamespacedKey.minecraft("plains");

    NamespacedKey getKey();
}
