package com.brisavel.survivalgames.stats;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One implementation per storage, the manager runs the calls on a worker thread
 * so the main thread never waits for a database.
 */
public interface StatsStorage {

    /**
     * Adds the amount to the stat. Creates the row when it does not exist yet,
     * or updates the name.
     */
    void add(UUID uuid, String name, String type, Stat stat, int amount);

    /**
     * Stats keyed by game type key. The map is empty when the player has none.
     */
    Map<String, PlayerStats> load(UUID uuid);

    /** Finds a player by the last saved name, offline players work too. */
    @Nullable
    UUID find(String name);

    /** At most {@code limit} players, best first. Players without a value are left out. */
    List<PlayerStats> top(Stat stat, @Nullable String type, int limit);

    /** Achievement key with the time it was first unlocked, in millis. */
    Map<String, Long> loadAchievements(UUID uuid);

    /**
     * Saves the achievement, false when the player already had it.
     */
    boolean addAchievement(UUID uuid, String name, String achievement, long time);

    /** Every setting of the player. */
    Map<String, String> loadSettings(UUID uuid);

    /** Saves a setting, a null value removes it. */
    void setSetting(UUID uuid, String name, String key, @Nullable String value);

    /**
     * Sets the given stats to zero for every player. Achievements and player settings
     * are left untouched.
     */
    void reset(java.util.Collection<Stat> stats);

    /** Closes the connection or the file. */
    void close();

}
