/*
 * Ends a season by archiving the current top lists into seasons.yml, running configured reward
 * commands, resetting chosen stats and advancing the season counter. The constructor loads the
 * file once, and the getters read from that in-memory copy. end() chains two StatsManager
 * callbacks, topOfAll and then reset, and the ending flag blocks another end() until the chain
 * finishes on either its success or its failure path. Each season is stored under archive.<number>
 * with its start and end times and a top.<statKey> list of name, uuid and value maps.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Rewards;
import com.brisavel.survivalgames.integrations.Discord;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The seasons: the current statistics are archived into a snapshot of the top
 * players and then reset.
 *
 * The archive lives in its own file.
 */
public class Seasons {

    private final SurvivalGames plugin;
    private final File file;
    /**
     * Loaded once and kept for the life of the object. save() writes this same instance back.
     */
    private final YamlConfiguration data;
    /**
     * True from the start of end() until one of its final callbacks clears it.
     */
    private boolean ending;

    /** A named entry of a ranking: the persisted form of a {@link PlayerStats} line. */
    public record Entry(String name, String uuid, int value) {
    }

    public Seasons(SurvivalGames plugin) {
        this.plugin = plugin;
        this.file = new File(FileManager.getPluginFolder(), "seasons.yml");
        // A missing file gives an empty configuration, so the season starts at 1 with a start time
        // of 0.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    private ConfigFile config() {
        return plugin.getFileManager().getConfigFile();
    }

    public int getNumber() {
        // Defaults to 1, and any stored value below 1 is raised to 1. For example, 0 becomes 1.
        return Math.max(1, data.getInt("current", 1));
    }

    public long getStarted() {
        return data.getLong("started");
    }

    /** The ranking that decides a season's winner; defaults to RATING. */
    public Stat getRanking() {
        Stat stat = Stat.parse(config().getString("stats.seasons.ranking"));
        // A missing or unparsable config value falls back to RATING.
        return stat == null ? Stat.RATING : stat;
    }

    public Set<Integer> getPast() {
        // The TreeSet returns season numbers in ascending order. Non-numeric archive keys are
        // dropped.
        Set<Integer> past = new TreeSet<>();
        ConfigurationSection archive = data.getConfigurationSection("archive");
        if (archive == null) return past;
        for (String key : archive.getKeys(false)) {
            try {
                past.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return past;
    }

    /** The frozen ranking of a stat in a past season; {@code null} if the season is unknown. */
    public @Nullable List<Entry> getTop(int season, Stat stat) {
        String path = "archive." + season;
        // Null means the season is unknown. A known season with no list for this stat gives an
        // empty list instead.
        if (!data.contains(path)) return null;
        List<Entry> top = new ArrayList<>();
        for (Map<?, ?> raw : data.getMapList(path + ".top." + stat.getKey())) {
            Object value = raw.get("value");
            // Missing name or uuid values become the string "null". A non-numeric value becomes 0.
            top.add(new Entry(String.valueOf(raw.get("name")), String.valueOf(raw.get("uuid")),
                    value instanceof Number number ? number.intValue() : 0));
        }
        return top;
    }

    public long getEnded(int season) {
        // Returns 0 when the season is not archived.
        return data.getLong("archive." + season + ".ended");
    }

    /** Ends the current season: archive, rewards, reset. */
    public void end(CommandSender sender) {
        StatsManager stats = plugin.getStats();
        if (!stats.isEnabled()) {
            sender.sendMessage(I.prefixed(sender, LangText.STATS_DISABLED));
            return;
        }
        // A second call while a season is ending returns without any message.
        if (ending) return;
        ending = true;

        stats.then(stats.topOfAll(), top -> {
            // The season number is read when the results arrive, not when end() was called.
            int season = getNumber();
            String path = "archive." + season;
            // Copies the current start time into the archive before it is overwritten a few lines
            // below.
            data.set(path + ".started", getStarted());
            data.set(path + ".ended", System.currentTimeMillis());
            for (var ranking : top.entrySet()) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (PlayerStats player : ranking.getValue()) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", player.name());
                    entry.put("uuid", player.uuid().toString());
                    // Uses PlayerStats.get, so ratings are archived as RATING_START plus the
                    // stored offset.
                    entry.put("value", player.get(ranking.getKey()));
                    entries.add(entry);
                }
                data.set(path + ".top." + ranking.getKey().getKey(), entries);
            }
            data.set("current", season + 1);
            data.set("started", System.currentTimeMillis());
            // The archive and the new counter are saved before rewards and reset, so a failed
            // reset still leaves the season counted as ended.
            save();

            // Rewards for each place of the ranking stat
            Stat ranking = getRanking();
            List<PlayerStats> podium = top.getOrDefault(ranking, List.of());
            // Each place in the ranking list runs the commands under
            // stats.seasons.rewards.<place>. With three ranked players, places 1, 2 and 3 are
            // looked up.
            for (int place = 1; place <= podium.size(); place++) {
                PlayerStats player = podium.get(place - 1);
                Rewards.dispatch(plugin, config().getData().getStringList("stats.seasons.rewards." + place),
                        Map.of("{player}", player.name(), "{uuid}", player.uuid().toString(),
                                "{place}", String.valueOf(place), "{season}", String.valueOf(season),
                                "{value}", String.valueOf(player.get(ranking))));
            }

            List<Stat> reset = new ArrayList<>();
            for (String raw : config().getData().getStringList("stats.seasons.reset")) {
                Stat parsed = Stat.parse(raw);
                // Names that don't parse as a stat are skipped.
                if (parsed != null) reset.add(parsed);
            }

            stats.then(stats.reset(reset), ignored -> {
                ending = false;
                // Shows "-" when the ranking list is empty.
                String winner = podium.isEmpty() ? "-" : podium.getFirst().name();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(I.prefixed(player, LangText.SEASON_ENDED, season, winner, season + 1));
                }
                // A player sender already got the message in the loop above, so only a non-player
                // sender is messaged here.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(I.prefixed(sender, LangText.SEASON_ENDED, season, winner, season + 1));
                }
                plugin.getDiscord().post(Discord.Event.SEASON, null,
                        I.plain(LangText.SEASON_ENDED, season, winner, season + 1));
            }, () -> {
                ending = false;
                sender.sendMessage(I.prefixed(sender, LangText.STATS_ERROR));
            });
        }, () -> {
            // If the top query fails, nothing has been written to the archive and the season
            // number is unchanged.
            ending = false;
            sender.sendMessage(I.prefixed(sender, LangText.STATS_ERROR));
        });
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException ex) {
            Debug.warn("Couldn't save " + file, ex);
        }
    }
}
