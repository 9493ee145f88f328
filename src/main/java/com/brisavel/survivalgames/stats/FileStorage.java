/*
 * Implements StatsStorage with one YAML file that is loaded into memory once by the constructor.
 * Every write changes that in-memory tree and then saves the whole file at once. Each top-level
 * key is a player UUID holding the last known name, one counter section per game type, and the
 * reserved achievements and settings sections. Readers of counters skip the reserved sections.
 * Name lookups and rankings scan every top-level key.
 */
package com.brisavel.survivalgames.stats;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the stats in a local YAML file:
 * {@code <uuid> → name, <type>.<stat> → amount, achievements.<key> → unlock timestamp, settings.<key> → value}.
 */
public class FileStorage implements StatsStorage {

    /**
     * Game types must not use these names, or their counters would be skipped by load and reset.
     */
    private static final String ACHIEVEMENTS = "achievements";
    private static final String SETTINGS = "settings";

    private final File file;
    private final YamlConfiguration data;

    public FileStorage(File file) {
        this.file = file;
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public void add(UUID uuid, String name, String type, Stat stat, int amount) {
        // The name is refreshed on every write, so find and the rankings use the most recent name.
        String path = uuid + "." + type + "." + stat.getKey();
        data.set(uuid + ".name", name);
        // A missing counter reads as 0, so the first add stores the amount itself, and a negative
        // amount lowers the counter.
        data.set(path, data.getInt(path) + amount);
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            // Save failures reach the caller of the write as UncheckedIOException, while the
            // change stays in memory.
            throw new UncheckedIOException("Couldn't save " + file, e);
        }
    }

    @Override
    public Map<String, PlayerStats> load(UUID uuid) {
        Map<String, PlayerStats> all = new HashMap<>();
        ConfigurationSection section = data.getConfigurationSection(uuid.toString());
        if (section == null) {
            return all;
        }
        String name = section.getString("name", uuid.toString());
        for (String type : section.getKeys(false)) {
            ConfigurationSection countSection = section.getConfigurationSection(type);
            // The name entry is a plain value, not a section, so it yields null here and is
            // skipped like the reserved sections.
            if (countSection == null || type.equals(ACHIEVEMENTS) || type.equals(SETTINGS)) {
                continue;
            }
            // Counters missing from a type section read as 0.
            all.put(type, new PlayerStats(uuid, name,
                    countSection.getInt(Stat.GAMES.getKey()),
                    countSection.getInt(Stat.WINS.getKey()),
                    countSection.getInt(Stat.KILLS.getKey()),
                    countSection.getInt(Stat.DEATHS.getKey()),
                    countSection.getInt(Stat.RATING.getKey())));
        }
        return all;
    }

    @Override
    public @Nullable UUID find(String name) {
        for (String key : data.getKeys(false)) {
            // The match ignores case and returns the first entry in key order. Entries without a
            // name never match, and keys that are not UUIDs are passed over.
            if (name.equalsIgnoreCase(data.getString(key + ".name"))) {
                try {
                    return UUID.fromString(key);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public List<PlayerStats> top(Stat stat, @Nullable String type, int limit) {
        List<PlayerStats> ranking = new ArrayList<>();
        for (String key : data.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            Map<String, PlayerStats> all = load(uuid);
            // With no type, all of the player's types are summed into one entry. A requested type
            // the player never played gives null and is left out.
            PlayerStats entry = type != null
                    ? all.get(type)
                    : PlayerStats.total(uuid, data.getString(key + ".name", key), all.values());
            if (entry != null && entry.isRanked(stat)) {
                ranking.add(entry);
            }
        }
        // Sorted from highest to lowest; the stable sort keeps ties in file order before the list
        // is cut to the limit.
        return ranking.stream()
                .sorted(Comparator.comparingInt((PlayerStats stats) -> stats.get(stat)).reversed())
                .limit(limit)
                .toList();
    }

    @Override
    public Map<String, Long> loadAchievements(UUID uuid) {
        Map<String, Long> all = new HashMap<>();
        ConfigurationSection section = data.getConfigurationSection(uuid + "." + ACHIEVEMENTS);
        if (section == null) {
            return all;
        }
        for (String key : section.getKeys(false)) {
            all.put(key, section.getLong(key));
        }
        return all;
    }

    @Override
    public boolean addAchievement(UUID uuid, String name, String key, long unlocked) {
        String path = uuid + "." + ACHIEVEMENTS + "." + key;
        // A key that is already stored returns false without touching the name or saving, which
        // lets the caller tell a new unlock from a repeat.
        if (data.contains(path)) {
            return false;
        }
        data.set(uuid + ".name", name);
        data.set(path, unlocked);
        save();
        return true;
    }

    @Override
    public Map<String, String> loadSettings(UUID uuid) {
        Map<String, String> all = new HashMap<>();
        ConfigurationSection section = data.getConfigurationSection(uuid + "." + SETTINGS);
        if (section == null) {
            return all;
        }
        for (String key : section.getKeys(false)) {
            all.put(key, section.getString(key, ""));
        }
        return all;
    }

    @Override
    public void setSetting(UUID uuid, String name, String key, @Nullable String value) {
        data.set(uuid + ".name", name);
        // Setting null removes the setting from the section.
        data.set(uuid + "." + SETTINGS + "." + key, value);
        save();
    }

    @Override
    public void reset(Collection<Stat> stats) {
        // Clears the listed counters for every player and game type, but leaves names,
        // achievements and settings in place. It saves once at the end instead of once per change.
        for (String key : data.getKeys(false)) {
            ConfigurationSection section = data.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            for (String type : section.getKeys(false)) {
                ConfigurationSection countSection = section.getConfigurationSection(type);
                if (countSection == null || type.equals(ACHIEVEMENTS) || type.equals(SETTINGS)) {
                    continue;
                }
                for (Stat stat : stats) {
                    countSection.set(stat.getKey(), null);
                }
            }
        }
        save();
    }

    /**
     * Nothing to release, because every write has already been saved.
     */
    @Override
    public void close() {
    }
}
