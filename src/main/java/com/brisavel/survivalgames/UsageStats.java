/*
 * Collects gameplay counters and a snapshot of the server's setup, and reports both as bStats
 * charts. Game code calls gamePlayed, used and joined to increment thread-safe counters. start
 * registers chart suppliers that bStats calls later, each time it builds a report; at that point
 * they snapshot the counters or query arenas, games and config. Only the games counter is zeroed
 * on read, so the map-backed pies show totals since startup. When start returns early because the
 * plugin is offline, the counters still fill but no chart is ever registered.
 */
package com.brisavel.survivalgames;

import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.libs.bstats.bukkit.Metrics;
import com.brisavel.survivalgames.libs.bstats.charts.AdvancedPie;
import com.brisavel.survivalgames.libs.bstats.charts.DrilldownPie;
import com.brisavel.survivalgames.libs.bstats.charts.SimplePie;
import com.brisavel.survivalgames.libs.bstats.charts.SingleLineChart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregated usage and environment statistics, reported through bStats.
 *
 * Gameplay charts are counters filled while games are played. Environment
 * charts describe the configuration and are computed on demand.
 *
 * Amounts are reported in buckets: the number of arenas, players per game,
 * durations in minutes, day spans.
 */
public class UsageStats {

    /**
     * Plugin id passed to the Metrics constructor in start.
     */
    static final int BSTATS_ID = 34655;

    /** Interactive features, counted whenever a player uses one. */
    public enum Feature {
        KIT("kit chosen"),
        MAP_VOTE("map vote"),
        TEAM_CREATED("team created"),
        SPECTATE("game watched"),
        DEATHMATCH("deathmatch"),
        SUPPLY_DROP("supply drop"),
        BOUNTY("bounty"),
        SPONSOR("sponsored item"),
        INVENTORY_VIEW("inventory viewed"),
        BACKPACK("backpack opened"),
        CHEST_LOCK("chest locked"),
        GRAVITY_GRENADE("gravity grenade"),
        TOXIC_RAIN("toxic rain"),
        OFFLINE_NPC("offline npc"),
        STRIKE("strike"),
        REPLAY("replay watched"),
        BET("bet placed"),
        ALLIANCE("alliance formed"),
        FORCE_FIELD("force field bounce"),
        REAPING("reaping"),
        QUELL("quell"),
        ARENA_EVENT("gamemaker event");

        /**
         * The key of this feature's counter in the features map and the text of its breadcrumb, so
         * two constants with the same label would share one counter.
         */
        private final String label;

        Feature(String label) {
            this.label = label;
        }
    }

    /** How players joined a match. */
    public enum Join {
        COMMAND("command or menu"),
        SIGN("sign"),
        NPC("npc"),
        PARTY("party"),
        NETWORK("network");

        /**
         * The key of this method's counter in the joins map and the text inside the join
         * breadcrumb.
         */
        private final String label;

        Join(String label) {
            this.label = label;
        }
    }

    // integrations checked for by plugin name
    private static final List<String> INTEGRATIONS = List.of(
            "Vault", "PlaceholderAPI", "MiniPlaceholders", "Parties", "Spigot-Party-API-PAF",
            "Citizens", "FancyNpcs", "floodgate", "TAB", "Essentials",
            "Multiverse-Core", "Multiverse-Inventories");

    /**
     * Every chart supplier reaches the managers and config through this at report time, not when
     * start runs.
     */
    private final SurvivalGames plugin;

    // gameplay counters
    private final AtomicInteger games = new AtomicInteger();
    /**
     * Each map links a bucket or label to its count; the concurrent map plus AtomicInteger lets
     * game threads increment while the report thread snapshots, and nothing here ever clears them.
     */
    private final Map<String, AtomicInteger> gameTypes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> gameSizes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> durations = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> endings = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> varoLengths = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> uhcDurations = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> features = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> joins = new ConcurrentHashMap<>();

    public UsageStats(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /**
     * Wires up the metric charts. Does nothing when the plugin runs offline.
     */
    public void start() {
        // Checked before Metrics is created, so an offline server registers no charts at all.
        if (UpdateChecker.isOffline()) {
            return;
        }
        Metrics metrics = new Metrics(this.plugin, BSTATS_ID);

        // A null value from lower skips this chart for that report.
        metrics.addCustomChart(new SimplePie("network_mode", () -> lower(this.plugin.getNetworkManager().getMode().name())));
        metrics.addCustomChart(new SimplePie("language", () -> lower(config().getString("language"))));

        // The storage backend is reported only when stats are enabled; otherwise the single value
        // "disabled" is sent.
        metrics.addCustomChart(new SimplePie("stats_storage", () -> config().getBoolean("stats.enabled") ? lower(config().getString("stats.storage")) : "disabled"));
        metrics.addCustomChart(new SimplePie("replays", () -> String.valueOf(config().getBoolean("replays.enabled"))));
        metrics.addCustomChart(new SimplePie("rewards", () -> String.valueOf(config().getBoolean("rewards.enabled"))));
        // Null when no survival games arena exists, so servers without that mode send no voting
        // value.
        metrics.addCustomChart(new SimplePie("map_voting", () -> hasArena(GameType.SURVIVAL_GAMES) ? String.valueOf(config().getBoolean("survival-games.map-voting.enabled")) : null));

        // Counts are coarsened by bucket: 2 arenas send "2", 7 send "4-10", 12 send "10+".
        metrics.addCustomChart(new SimplePie("arenas", () -> bucket(this.plugin.getArenaManager().getArenas().size())));
        metrics.addCustomChart(new SimplePie("kits", () -> bucket(this.plugin.getKits().getKits().size())));

        metrics.addCustomChart(new SimplePie("game_types", this::usedGameTypes));
        metrics.addCustomChart(new AdvancedPie("arena_types", this::arenaTypes));
        metrics.addCustomChart(new DrilldownPie("team_sizes", this::teamSizes));
        metrics.addCustomChart(new DrilldownPie("modules", this::modules));
        metrics.addCustomChart(new AdvancedPie("integrations", UsageStats::integrations));
        metrics.addCustomChart(new AdvancedPie("lobby_elements", this::lobbyElements));

        metrics.addCustomChart(new SimplePie("varo_play_time", () -> hasArena(GameType.VARO) ? Integer.toString(config().getInt("varo.play-time")) : null));
        metrics.addCustomChart(new AdvancedPie("varo_rules", this::varoRules));
        metrics.addCustomChart(new AdvancedPie("uhc_scenarios", this::uhcScenarios));

        // players in games of each type right now
        metrics.addCustomChart(new SingleLineChart("players_survival_games", () -> players(GameType.SURVIVAL_GAMES)));
        metrics.addCustomChart(new SingleLineChart("players_varo", () -> players(GameType.VARO)));
        metrics.addCustomChart(new SingleLineChart("players_uhc", () -> players(GameType.UHC)));
        metrics.addCustomChart(new SingleLineChart("players_duels", () -> players(GameType.DUELS)));
        // Each running Varo game adds 1 to exactly one day bucket, so this sum is the number of
        // running Varo games.
        metrics.addCustomChart(new SingleLineChart("varo_running", () -> varoDays().values().stream().mapToInt(Integer::intValue).sum()));
        metrics.addCustomChart(new AdvancedPie("varo_days", this::varoDays));

        // gameplay activity; the games counter is reset on every report
        metrics.addCustomChart(new SingleLineChart("games_played", () -> this.games.getAndSet(0)));
        metrics.addCustomChart(new AdvancedPie("game_types_played", () -> counts(this.gameTypes)));
        metrics.addCustomChart(new AdvancedPie("players_per_game", () -> counts(this.gameSizes)));
        metrics.addCustomChart(new AdvancedPie("survival_games_duration", () -> counts(this.durations)));
        metrics.addCustomChart(new AdvancedPie("survival_games_endings", () -> counts(this.endings)));
        metrics.addCustomChart(new AdvancedPie("varo_length", () -> counts(this.varoLengths)));
        metrics.addCustomChart(new AdvancedPie("uhc_duration", () -> counts(this.uhcDurations)));
        metrics.addCustomChart(new AdvancedPie("feature_usage", () -> counts(this.features)));
        metrics.addCustomChart(new AdvancedPie("join_methods", () -> counts(this.joins)));
    }

    /**
     * Counts a finished game, its type, size, duration and how it ended.
     */
    public void gamePlayed(Game game, boolean draw) {
        // Every finished game adds to the total, its type and its size; only UHC, survival games
        // and Varo games also record a length.
        this.games.incrementAndGet();
        count(this.gameTypes, game.getType().getKey());
        count(this.gameSizes, playerBucket(game.getParticipants().size()));

        if (game.getType() == GameType.UHC) {
            // Integer division truncates, e.g. 599 seconds become 9 minutes and land in "5-10
            // min".
            count(this.uhcDurations, minuteBucket(game.getRunningSeconds() / 60));
        } else if (game.getType() == GameType.SURVIVAL_GAMES) {
            count(this.durations, minuteBucket(game.getRunningSeconds() / 60));
            // The draw flag is checked first, so a draw reached in the final phase counts as
            // "draw".
            count(this.endings, draw ? "draw" : game.isFinalPhase() ? "in the deathmatch" : "before the deathmatch");
        } else if (game instanceof VaroGame varo) {
            // Varo games are measured by their current day rather than by running time.
            count(this.varoLengths, dayBucket(varo.getDay()));
        }
    }

    /** Counts an interactive feature being used and keeps it as a breadcrumb for crash reports. */
    public void used(Feature feature) {
        // The counter is updated even when start returned early and no chart will ever read it.
        count(this.features, feature.label);
        this.plugin.getTelemetry().breadcrumb("feature", feature.label);
    }

    /** Counts a match being joined, which method brought the player there and keeps it as a breadcrumb. */
    public void joined(Join method) {
        count(this.joins, method.label);
        // The breadcrumb names only the join method, not the player.
        this.plugin.getTelemetry().breadcrumb("join", "a player joined a game (" + method.label + ")");
    }

    private static void count(Map<String, AtomicInteger> counters, String key) {
        // computeIfAbsent is atomic on a ConcurrentHashMap, so two threads counting a new key at
        // once share one AtomicInteger and neither increment is lost.
        counters.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
    }

    private ConfigFile config() {
        // Looked up on every call rather than cached, so charts read whatever config the file
        // manager holds at report time.
        return this.plugin.getFileManager().getConfigFile();
    }

    private boolean hasArena(GameType type) {
        // A linear scan over all arenas; several suppliers repeat it in every report.
        return this.plugin.getArenaManager().getArenas().stream().anyMatch(arena -> arena.getType() == type);
    }

    /** The game types that have an arena, joined with " + ", or "none". */
    String usedGameTypes() {
        // Order follows GameType.values(), so the same set of types always yields the same string,
        // e.g. types A and B give "A + B".
        List<String> types = Arrays.stream(GameType.values()).filter(this::hasArena).map(GameType::getKey).toList();
        return types.isEmpty() ? "none" : String.join(" + ", types);
    }

    /** How many arenas exist per game type. */
    Map<String, Integer> arenaTypes() {
        Map<String, Integer> values = new HashMap<>();
        for (Arena arena : this.plugin.getArenaManager().getArenas())
            values.merge(arena.getType().getKey(), 1, Integer::sum);
        return values;
    }

    /** How many arenas of each game type run at each team size. */
    Map<String, Map<String, Integer>> teamSizes() {
        Map<String, Map<String, Integer>> values = new HashMap<>();
        for (Arena arena : this.plugin.getArenaManager().getArenas())
            values.computeIfAbsent(arena.getType().getKey(), key -> new HashMap<>()).merge(Integer.toString(arena.getTeamSize()), 1, Integer::sum);
        return values;
    }

    /** Which modules are active and which game types they are bound to. */
    Map<String, Map<String, Integer>> modules() {
        Map<String, Map<String, Integer>> values = new HashMap<>();
        ConfigurationSection section = config().getSection("modules");
        // Without a modules section the chart gets an empty map and sends nothing.
        if (section == null) return values;
        for (String module : section.getKeys(false)) {
            // Only top-level module names are read; a type is kept when any entry of the module's
            // games list matches its key ignoring case, so unknown names drop out and duplicates
            // collapse.
            List<String> types = GameType.keys().stream().filter(type -> section.getStringList(module + ".games").stream().anyMatch(type::equalsIgnoreCase)).toList();
            // A module counts as enabled unless its flag says otherwise, but with no recognised
            // game type it still reports "disabled"; each module adds one entry with the value 1.
            String use = (section.getBoolean(module + ".enabled", true) && !types.isEmpty()) ? String.join(" + ", types) : "disabled";
            values.put(module, Map.of(use, 1));
        }
        return values;
    }

    /** Which of the known integrations are enabled. */
    static Map<String, Integer> integrations() {
        Map<String, Integer> values = new HashMap<>();
        for (String name : INTEGRATIONS)
            if (Bukkit.getPluginManager().isPluginEnabled(name)) values.put(name, 1);
        return values;
    }

    /** How many join signs, join NPCs and leaderboards exist. */
    Map<String, Integer> lobbyElements() {
        Map<String, Integer> values = new HashMap<>();
        // put drops amounts of zero, so lobby elements that don't exist are left out of the pie.
        put(values, "join signs", this.plugin.getSignManager().getSigns().size());
        put(values, "join npcs", this.plugin.getNpcSupport().getLinks().size());
        put(values, "leaderboard holograms", this.plugin.getLeaderboards().getHolograms().size());
        put(values, "leaderboard signs", this.plugin.getLeaderboards().getSigns().size());
        return values;
    }

    /** Which UHC scenarios are configured. */
    Map<String, Integer> uhcScenarios() {
        Map<String, Integer> values = new HashMap<>();
        // Without a UHC arena the map stays empty and the chart sends nothing.
        if (!hasArena(GameType.UHC)) return values;
        for (String scenario : config().getData().getStringList("uhc.scenarios"))
            values.put(scenario.trim().toLowerCase(Locale.ROOT), 1);
        // UHC servers with no scenarios still report, as "none".
        if (values.isEmpty()) values.put("none", 1);
        return values;
    }

    /** Which optional Varo mechanics the configuration uses; values carry no setup details. */
    Map<String, Integer> varoRules() {
        Map<String, Integer> values = new HashMap<>();
        // Only presence flags with value 1 are sent, never the configured numbers or lists
        // themselves.
        if (!hasArena(GameType.VARO)) return values;
        if (!config().getData().getStringList("varo.play-hours").isEmpty()) values.put("play hours", 1);
        // A numeric setting counts as used only when above zero.
        if (config().getInt("varo.peaceful-days") > 0) values.put("peaceful days", 1);
        if (config().getInt("varo.inactive-days") > 0) values.put("inactive days", 1);
        if (config().getInt("varo.coordinates-from-day") > 0) values.put("daily coordinates", 1);
        if (!config().getData().getStringList("varo.strikes").isEmpty()) values.put("strikes", 1);
        if (config().getInt("varo.backups") > 0) values.put("backups", 1);
        if (config().getInt("varo.offline-npc-seconds") > 0) values.put("offline npc", 1);
        if (config().getInt("varo.combat-radius") > 0) values.put("combat radius", 1);
        if (config().getInt("varo.join-protection") > 0) values.put("join protection", 1);
        if (config().getInt("varo.world-border.size") > 0) values.put("world border", 1);
        return values;
    }

    int players(GameType type) {
        // Sums the player lists of all current games of this type, giving 0 when none exist.
        return this.plugin.getGameManager().getGames().stream().filter(game -> game.getType() == type).mapToInt(game -> game.getPlayers().size()).sum();
    }

    /** How many running Varo games are on which day, e.g. "1-3 days". */
    Map<String, Integer> varoDays() {
        Map<String, Integer> values = new HashMap<>();
        for (Game game : this.plugin.getGameManager().getGames())
            if (game instanceof VaroGame varo && game.getState() == GameState.RUNNING)
                values.merge(dayBucket(varo.getDay()), 1, Integer::sum);
        return values;
    }

    private static void put(Map<String, Integer> values, String key, int amount) {
        // Zero or negative amounts are not added.
        if (amount > 0) values.put(key, amount);
    }

    Map<String, Integer> counts(Chart chart) {
        // The switch expression over the enum must cover every constant, so a new Chart constant
        // needs its own case here.
        return counts(switch (chart) {
            case GAME_TYPES -> this.gameTypes;
            case GAME_SIZES -> this.gameSizes;
            case DURATIONS -> this.durations;
            case ENDINGS -> this.endings;
            case VARO_LENGTHS -> this.varoLengths;
            case UHC_DURATIONS -> this.uhcDurations;
            case FEATURES -> this.features;
            case JOINS -> this.joins;
        });
    }

    /** The accumulating counter charts. */
    enum Chart {
        GAME_TYPES,
        GAME_SIZES,
        DURATIONS,
        ENDINGS,
        VARO_LENGTHS,
        UHC_DURATIONS,
        FEATURES,
        JOINS
    }

    // snapshot of the current counter values
    static Map<String, Integer> counts(Map<String, AtomicInteger> counters) {
        Map<String, Integer> values = new HashMap<>();
        // The result is a copy, so later increments don't change it; counters incremented during
        // the copy may or may not be included.
        counters.forEach((key, count) -> values.put(key, count.get()));
        return values;
    }

    /** Buckets the number of players in a game. */
    static String playerBucket(int players) {
        // Games with 0 or 1 participants also land in "2", since the first check is "at most 2".
        if (players <= 2) return "2";
        if (players <= 4) return "3-4";
        if (players <= 8) return "5-8";
        if (players <= 16) return "9-16";
        if (players <= 24) return "17-24";
        return "25+";
    }

    /**
     * Each bucket includes its lower bound: 5 minutes gives "5-10 min" and 30 gives "30+ min".
     */
    static String minuteBucket(int minutes) {
        if (minutes < 5) return "< 5 min";
        if (minutes < 10) return "5-10 min";
        if (minutes < 15) return "10-15 min";
        if (minutes < 20) return "15-20 min";
        if (minutes < 30) return "20-30 min";
        return "30+ min";
    }

    static String dayBucket(int days) {
        // Day 0 or below falls into "1-3 days"; day 30 gives "15-30 days" and 31 gives "30+ days".
        if (days <= 3) return "1-3 days";
        if (days <= 7) return "4-7 days";
        if (days <= 14) return "8-14 days";
        if (days <= 30) return "15-30 days";
        return "30+ days";
    }

    /** Setup sizes stay exact up to 3 and are only bucketed above. */
    static String bucket(int amount) {
        // 0 to 3 stay exact, e.g. 0 gives "0"; 10 gives "4-10" and 11 gives "10+".
        if (amount <= 3) return Integer.toString(amount);
        if (amount <= 10) return "4-10";
        return "10+";
    }

    @Nullable
    private static String lower(@Nullable String value) {
        // Null passes through unchanged, so a missing config value leaves its chart out.
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }

}
