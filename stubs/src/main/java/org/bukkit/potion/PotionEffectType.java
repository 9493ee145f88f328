package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: a potion effect kind named by its key.
 */
public class PotionEffectType {

    private static final Map<NamespacedKey, PotionEffectType> TYPES = new ConcurrentHashMap<>();

    public static final PotionEffectType POISON = getByKey(NamespacedKey.minecraft("poison"));
    public static final PotionEffectType DARKNESS = getByKey(NamespacedKey.minecraft("darkness"));
    public static final PotionEffectType SLOWNESS = getByKey(NamespacedKey.minecraft("slowness"));
    public static final PotionEffectType ABSORPTION = getByKey(NamespacedKey.minecraft("absorption"));
    public static final PotionEffectType REGENERATION = getByKey(NamespacedKey.minecraft("regeneration"));
    public static final PotionEffectType INVISIBILITY = getByKey(NamespacedKey.minecraft("invisibility"));

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    /**
     * Any key makes a type here, cached so each key gives one instance; Bukkit's registry lookup
     * returns null for an unknown key.
     */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return TYPES.computeIfAbsent(key, PotionEffectType::new);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String translationKey() {
        return "effect." + key.getNamespace() + "." + key.getKey();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
