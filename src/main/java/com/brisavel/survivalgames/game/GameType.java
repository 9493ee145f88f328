/*
 * The four game kinds, each with a key, display text and icon material; parse turns typed input
 * into a type.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

public enum GameType {

    SURVIVAL_GAMES("survival-games", LangText.TYPE_SURVIVAL_GAMES),
    VARO("varo", LangText.TYPE_VARO),
    UHC("uhc", LangText.TYPE_UHC),
    DUELS("duels", LangText.TYPE_DUELS);

    private final String key;
    private final LangText displayName;

    GameType(String key, LangText displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return this.key;
    }

    public LangText getDisplayName() {
        return this.displayName;
    }

    public Material getIcon() {
        return switch (this) {
            case SURVIVAL_GAMES -> Material.IRON_SWORD;
            case VARO -> Material.GRASS_BLOCK;
            case UHC -> Material.GOLDEN_APPLE;
            case DUELS -> Material.DIAMOND_SWORD;
        };
    }

    /**
     * Trims, lower-cases and turns underscores into hyphens, so " Survival_Games " becomes
     * "survival-games". The aliases "sg" and "duel" are accepted too; null or unknown input gives
     * null.
     */
    public static @Nullable GameType parse(@Nullable String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (key.equals("sg")) return SURVIVAL_GAMES;
        if (key.equals("duel")) return DUELS;
        for (GameType type : values()) {
            if (type.key.equals(key)) return type;
        }
        return null;
    }

    /**
     * Keys in declaration order, without the aliases parse accepts.
     */
    public static List<String> keys() {
        return Arrays.stream(values()).map(GameType::getKey).toList();
    }
}
