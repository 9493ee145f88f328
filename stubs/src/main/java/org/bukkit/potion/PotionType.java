package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: base potion kinds, a few of the vanilla ones.
 */
public enum PotionType {
    WATER, AWKWARD, SWIFTNESS, LONG_SWIFTNESS, STRONG_SWIFTNESS, STRENGTH, LONG_STRENGTH, STRONG_STRENGTH,
    HEALING, STRONG_HEALING, HARMING, STRONG_HARMING, POISON, LONG_POISON, STRONG_POISON,
    REGENERATION, LONG_REGENERATION, STRONG_REGENERATION, INVISIBILITY, LONG_INVISIBILITY;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
