/*
 * Lists every achievement with its menu icon and, for stat milestones, the stat whose total must
 * reach the goal. Live-event and varo entries have no stat and a goal of 0, so only game hooks can
 * grant them. The lowercase constant name is the storage key. The display name and description are
 * looked up as language constants built from the constant name.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Locale;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

public enum Achievement {

    // stat milestones
    FIRST_GAME(Material.WOODEN_SWORD, Stat.GAMES, 1),
    FIRST_KILL(Material.STONE_SWORD, Stat.KILLS, 1),
    FIRST_WIN(Material.GOLD_INGOT, Stat.WINS, 1),
    VETERAN(Material.IRON_CHESTPLATE, Stat.GAMES, 50),
    HUNTER(Material.DIAMOND_SWORD, Stat.KILLS, 100),
    CHAMPION(Material.GOLDEN_HELMET, Stat.WINS, 10),
    LEGEND(Material.NETHER_STAR, Stat.WINS, 50),
    // live-event milestones
    FIRST_BLOOD(Material.REDSTONE),
    RAMPAGE(Material.BLAZE_POWDER),
    UNSTOPPABLE(Material.TNT),
    NAKED(Material.LEATHER_CHESTPLATE),
    PACIFIST(Material.POPPY),
    LAST_BREATH(Material.GOLDEN_APPLE),
    BOUNTY_HUNTER(Material.EMERALD),
    SPONSOR(Material.CHEST),
    // varo milestones
    VARO_SURVIVOR(Material.TOTEM_OF_UNDYING),
    VARO_SPOTLESS(Material.PAPER);

    /**
     * These are kill counts within a single game, compared against the killer's current per-game
     * kills.
     */
    public static final int RAMPAGE_KILLS = 3;
    public static final int UNSTOPPABLE_KILLS = 5;

    private final Material icon;
    private final @Nullable Stat stat;
    private final int goal;

    Achievement(Material icon) {
        this(icon, null, 0);
    }

    Achievement(Material icon, @Nullable Stat stat, int goal) {
        this.icon = icon;
        this.stat = stat;
        this.goal = goal;
    }

    /**
     * FIRST_BLOOD becomes "first_blood"; Locale.ROOT keeps the casing independent of the server
     * locale.
     */
    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Material getIcon() {
        return icon;
    }

    public @Nullable Stat getStat() {
        return stat;
    }

    public int getGoal() {
        return goal;
    }

    /**
     * For FIRST_KILL this builds ACHIEVEMENT_FIRST_KILL_NAME, so every constant needs matching
     * name and description entries.
     */
    public LangText getDisplayName() {
        return LangText.valueOf("ACHIEVEMENT_" + name() + "_NAME");
    }

    public LangText getDescription() {
        return LangText.valueOf("ACHIEVEMENT_" + name() + "_DESCRIPTION");
    }
}
