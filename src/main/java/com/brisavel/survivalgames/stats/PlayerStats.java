package com.brisavel.survivalgames.stats;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

/**
 * The stored and computed numbers of a player.
 *
 * Besides the raw counters, the record computes the displayed rating and the
 * K/D ratio on demand.
 */
public record PlayerStats(UUID uuid, String name, int games, int wins, int kills, int deaths, int rating) {

    /** The baseline every new rating starts at. */
    public static final int RATING_START = 1000;

    public static PlayerStats empty(UUID uuid, String name) {
        return new PlayerStats(uuid, name, 0, 0, 0, 0, 0);
    }

    /** Sums the per-game-type rows into one "all types" record. Ratings add up as well. */
    public static PlayerStats total(UUID uuid, String name, Collection<PlayerStats> parts) {
        PlayerStats sum = empty(uuid, name);
        for (PlayerStats p : parts) {
            sum = new PlayerStats(uuid, name, sum.games + p.games, sum.wins + p.wins,
                    sum.kills + p.kills, sum.deaths + p.deaths, sum.rating + p.rating);
        }
        return sum;
    }

    /** The displayable value of a stat; the rating floats around the start value. */
    public int get(Stat stat) {
        return switch (stat) {
            case GAMES -> games;
            case WINS -> wins;
            case KILLS -> kills;
            case DEATHS -> deaths;
            // Rating is stored as an offset from the start value, e.g. stored -25 shows as 975.
            case RATING -> RATING_START + rating;
        };
    }

    /** Returns a copy with one statistic incremented, under the given name. */
    public PlayerStats plus(Stat stat, int amount, String name) {
        return new PlayerStats(uuid, name,
                games + (stat == Stat.GAMES ? amount : 0),
                wins + (stat == Stat.WINS ? amount : 0),
                kills + (stat == Stat.KILLS ? amount : 0),
                deaths + (stat == Stat.DEATHS ? amount : 0),
                rating + (stat == Stat.RATING ? amount : 0));
    }

    /**
     * Whether this entry belongs in the ranking of a stat. For the rating, only
     * players who have played at least one game count, since everyone starts
     * at the base rating.
     */
    public boolean isRanked(Stat stat) {
        // A rating can be at or below the start value, so games played decides ranking instead of
        // the value.
        return stat == Stat.RATING ? games > 0 : get(stat) > 0;
    }

    public double getKillDeathRatio() {
        // With no deaths the ratio is the kill count, e.g. 7 kills and 0 deaths gives 7.0.
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    public String formatKillDeathRatio() {
        // Locale.ROOT keeps the decimal point a dot on every server locale.
        return String.format(Locale.ROOT, "%.2f", getKillDeathRatio());
    }
}
