/*
 * Lists the counters kept per player and game type. Each constant pairs a key with the text shown
 * to players; the key serves as the SQL column name and as the name parse() accepts.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum Stat {

    GAMES("games", LangText.STAT_GAMES),
    WINS("wins", LangText.STAT_WINS),
    KILLS("kills", LangText.STAT_KILLS),
    DEATHS("deaths", LangText.STAT_DEATHS),
    RATING("rating", LangText.STAT_RATING);

    private final String key;
    private final LangText displayName;

    Stat(String key, LangText displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return this.key;
    }

    public LangText getDisplayName() {
        return this.displayName;
    }

    @Nullable
    public static Stat parse(@Nullable String name) {
        if (name == null) return null;
        // Trims and lower-cases with Locale.ROOT before comparing, so " Kills " gives KILLS; an
        // unknown key falls through to null.
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (Stat stat : values()) {
            if (stat.key.equals(key)) {
                return stat;
            }
        }
        return null;
    }

    public static List<String> keys() {
        // In declaration order: games, wins, kills, deaths, rating.
        return Arrays.stream(values()).map(Stat::getKey).toList();
    }

}
