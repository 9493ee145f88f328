package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: an enchantment named by its key.
 */
public class Enchantment {

    private static final Map<NamespacedKey, Enchantment> ENCHANTMENTS = new ConcurrentHashMap<>();

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return ENCHANTMENTS.computeIfAbsent(key, Enchantment::new);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
