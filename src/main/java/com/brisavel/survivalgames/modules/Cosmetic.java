package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * The cosmetics shipped with the cosmetic module. Players select one of each category to
 * decorate their games. Each cosmetic carries a default unlock: free, a price in the
 * configured currency, or the key of an achievement. Server owners can override the unlock
 * per cosmetic in the config or grant permissions ({@code sg.cosmetic.<key>} or the wildcard
 * {@code sg.cosmetic.*}), which always wins.
 */
public enum Cosmetic {
    /**
     * The unlock is either "free", a plain number read as a price, or "achievement:" followed by
     * an achievement key.
     */
    BLOOD(Category.KILL, Material.REDSTONE, "free"),
    HEARTS(Category.KILL, Material.PINK_DYE, "250"),
    FIREWORK(Category.KILL, Material.FIREWORK_ROCKET, "500"),
    LIGHTNING(Category.KILL, Material.LIGHTNING_ROD, "1000"),
    SOULS(Category.KILL, Material.SOUL_LANTERN, "achievement:hunter"),
    EXPLOSION(Category.KILL, Material.TNT, "achievement:unstoppable"),

    FLAMES(Category.TRAIL, Material.BLAZE_POWDER, "free"),
    NOTES(Category.TRAIL, Material.NOTE_BLOCK, "250"),
    MAGIC(Category.TRAIL, Material.AMETHYST_SHARD, "500"),
    SOUL_FLAMES(Category.TRAIL, Material.SOUL_TORCH, "750"),
    STARS(Category.TRAIL, Material.END_ROD, "achievement:rampage"),

    FLAME_RING(Category.WIN, Material.CAMPFIRE, "500"),
    MUSIC(Category.WIN, Material.JUKEBOX, "750"),
    TOTEM(Category.WIN, Material.TOTEM_OF_UNDYING, "achievement:first_win"),
    STARFALL(Category.WIN, Material.NETHER_STAR, "achievement:champion");

    /** A cosmetic slot. Players equip one cosmetic per category. */
    public enum Category {
        KILL("kill", Material.IRON_SWORD, LangText.GUI_COSMETICS_KILL, LangText.GUI_COSMETICS_KILL_LORE),
        TRAIL("trail", Material.ARROW, LangText.GUI_COSMETICS_TRAIL, LangText.GUI_COSMETICS_TRAIL_LORE),
        WIN("win", Material.GOLDEN_HELMET, LangText.GUI_COSMETICS_WIN, LangText.GUI_COSMETICS_WIN_LORE);

        private final String key;
        private final Material icon;
        private final LangText displayName;
        private final LangText lore;

        Category(String key, Material icon, LangText displayName, LangText lore) {
            this.key = key;
            this.icon = icon;
            this.displayName = displayName;
            this.lore = lore;
        }

        /** The stats setting key used to store the player's selection. */
        public String getSetting() {
            // The KILL slot is stored under "cosmetic-kill". Changing the key orphans existing
            // selections.
            return "cosmetic-" + key;
        }

        public Material getIcon() {
            return icon;
        }

        public LangText getDisplayName() {
            return displayName;
        }

        public LangText getLore() {
            return lore;
        }
    }

    private final Category category;
    private final Material icon;
    private final String unlock;

    Cosmetic(Category category, Material icon, String unlock) {
        this.category = category;
        this.icon = icon;
        this.unlock = unlock;
    }

    /** Stable key used in permissions, command arguments and stored settings. */
    public String getKey() {
        // Turns the constant name into the key: SOUL_FLAMES becomes "soul-flames". Locale.ROOT
        // keeps the result the same under any default locale. Renaming a constant changes
        // permissions, config keys and stored selections.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public Category getCategory() {
        return category;
    }

    public Material getIcon() {
        return icon;
    }

    /** Default unlock: {@code free}, a price, or {@code achievement:<key>}. */
    public String getDefaultUnlock() {
        return unlock;
    }

    /** The cosmetic's display name. */
    public LangText getDisplayName() {
        // Builds the language key from the constant name, e.g. COSMETIC_SOUL_FLAMES_NAME. Every
        // constant needs a matching LangText entry, or valueOf throws IllegalArgumentException.
        return LangText.valueOf("COSMETIC_" + name() + "_NAME");
    }

    /** Looks up a cosmetic by its key or {@code null}. */
    public static @Nullable Cosmetic parse(@Nullable String key) {
        // A missing stored setting arrives as null and means nothing is selected.
        if (key == null) {
            return null;
        }
        for (Cosmetic cosmetic : values()) {
            // Matching trims and ignores case, so " Soul-Flames " finds SOUL_FLAMES. Unknown keys
            // fall through to null instead of throwing.
            if (cosmetic.getKey().equalsIgnoreCase(key.trim())) {
                return cosmetic;
            }
        }
        return null;
    }
}
