/*
 * Caches each online player's stats, achievements and settings, and sends every storage call to
 * one worker thread. The storage is SQL or a YAML file, chosen from the config in start(). Writes
 * go through run() as fire-and-forget tasks, while reads go through query() as futures that then()
 * hands back to the main thread. A top list of every stat is refreshed each minute and kept in a
 * volatile field. start() must run before anything is stored; stop() turns statistics off, lets
 * queued tasks finish and closes the storage, and reload() does both in turn.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.GameType;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

public class StatsManager implements Listener {

    /**
     * Used as the LIMIT for every top list, cached or loaded on demand.
     */
    public static final int TOP_SIZE = 10;

    private final SurvivalGames plugin;
    /**
     * Filled on join and cleared on quit. Values are immutable copies replaced whole, so readers
     * on the main thread never see a map change under them.
     */
    private final Map<UUID, Map<String, PlayerStats>> cache = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> achievements = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, String>> settings = new ConcurrentHashMap<>();
    /**
     * Replaced whole by refreshTop(); volatile so the main thread sees the map written by the
     * worker.
     */
    private volatile Map<Stat, List<PlayerStats>> top = Map.of();
    @Nullable
    private StatsStorage storage;
    @Nullable
    private ExecutorService service;
    /**
     * When set, takes the place of the worker, e.g. to run tasks inline.
     */
    @Nullable
    private Executor testExecutor;

    public StatsManager(SurvivalGames plugin) {
        this.plugin = plugin;
        this.start();
        // 20 * 60 ticks is one minute at Bukkit's 20 ticks per second, used both as first delay
        // and as period. The timer is registered once and survives reload(); while statistics are
        // off, refreshTop() does nothing.
        Bukkit.getScheduler().runTaskTimer(plugin, this::refreshTop, 20 * 60, 20 * 60);
    }

    private ConfigFile config() {
        return this.plugin.getFileManager().getConfigFile();
    }

    // lifecycle

    public void start() {
        // Storage stays null when off, which isEnabled() and every read and write check.
        if (!config().getBoolean("stats.enabled")) {
            return;
        }
        // Any other value of stats.storage, or none, selects the YAML file in the plugin folder.
        if ("mysql".equalsIgnoreCase(config().getString("stats.storage"))) {
            this.storage = new SqlStorage(
                    String.valueOf(config().getString("stats.mysql.url")),
                    String.valueOf(config().getString("stats.mysql.user")),
                    String.valueOf(config().getString("stats.mysql.password")),
                    String.valueOf(config().getString("stats.mysql.table")));
        } else {
            this.storage = new FileStorage(new File(FileManager.getPluginFolder(), "stats.yml"));
        }
        // A single thread runs tasks in the order they were queued, which onQuit() and reset()
        // rely on. As a daemon it does not keep the JVM alive.
        this.service = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SurvivalGames statistics");
            thread.setDaemon(true);
            return thread;
        });
        // Players already online, e.g. after reload(), get no join event, so they are loaded here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.loadCache(player.getUniqueId());
        }
        this.refreshTop();
    }

    public void stop() {
        ExecutorService service = this.service;
        StatsStorage storage = this.storage;
        // Cleared first so new run() and query() calls see statistics as off. Tasks already queued
        // keep the storage instance they captured.
        this.service = null;
        this.storage = null;
        this.cache.clear();
        this.achievements.clear();
        this.settings.clear();
        this.top = Map.of();
        if (service != null) {
            // shutdown lets the queued writes finish. This waits up to 10 seconds and then only
            // logs, and the storage is closed after that wait.
            service.shutdown();
            try {
                if (!service.awaitTermination(10, TimeUnit.SECONDS)) {
                    Debug.warn("Not all statistics have been saved");
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (storage != null) {
            storage.close();
        }
    }

    public void reload() {
        this.stop();
        this.start();
    }

    /** Replaces the worker thread with the given executor, null uses the worker thread again. */
    public void setExecutor(@Nullable Executor executor) {
        this.testExecutor = executor;
    }

    private Executor executor() {
        // Without a worker, tasks run inline on the caller's thread.
        return this.testExecutor != null ? this.testExecutor :
                this.service == null ? Runnable::run : this.service;
    }

    public boolean isEnabled() {
        return this.storage != null;
    }

    // writing

    private void run(Consumer<StatsStorage> task) {
        // Read once, so the task uses this storage even if stop() clears the field before it runs.
        // With no storage the task is dropped silently.
        StatsStorage storage = this.storage;
        if (storage == null) {
            return;
        }
        try {
            this.executor().execute(() -> {
                try {
                    task.accept(storage);
                } catch (RuntimeException ex) {
                    Debug.warn("Couldn't save the statistics", ex);
                }
            });
        } catch (RuntimeException ex) {
            // eg a shutdown worker
            Debug.warn("Couldn't save the statistics", ex);
        }
    }

    private <T> CompletableFuture<T> query(Function<StatsStorage, T> query) {
        StatsStorage storage = this.storage;
        if (storage == null) {
            // Callers get a failed future rather than null, so then() runs its failed callback.
            return CompletableFuture.failedFuture(new IllegalStateException("statistics are off"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> query.apply(storage), this.executor());
        } catch (RuntimeException ex) {
            // eg a shutdown worker
            return CompletableFuture.failedFuture(ex);
        }
    }

    /**
     * Runs the action with the result on the main thread, or the failed callback on an error.
     * Nothing is run while the plugin is disabled.
     */
    public <T> void then(CompletableFuture<T> future, Consumer<T> action, Runnable failed) {
        // whenComplete runs on the thread that completed the future, usually the worker, so the
        // result is handed over to the main thread below.
        future.whenComplete((result, error) -> {
            if (error != null) {
                Debug.warn("Couldn't load the statistics", error);
            }
            // Bukkit rejects tasks of a disabled plugin
            if (!this.plugin.isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                if (error == null) {
                    action.accept(result);
                } else {
                    failed.run();
                }
            });
        });
    }

    // single stats

    public void add(UUID uuid, String name, GameType type, Stat stat) {
        this.add(uuid, name, type, stat, 1);
    }

    public void add(UUID uuid, String name, GameType type, Stat stat, int amount) {
        // Zero would change nothing, so it skips the worker round trip.
        if (amount == 0) {
            return;
        }
        // The cache changes only after storage.add returns. If the write throws, the cache and the
        // achievement check are skipped.
        this.run(storage -> {
            storage.add(uuid, name, type.getKey(), stat, amount);
            // Only players already cached are touched. A type the player has no entry for starts
            // from PlayerStats.empty.
            this.cache.computeIfPresent(uuid, (key, stats) -> {
                Map<String, PlayerStats> copy = new HashMap<>(stats);
                copy.put(type.getKey(), copy.getOrDefault(type.getKey(), PlayerStats.empty(uuid, name)).plus(stat, amount, name));
                return Map.copyOf(copy);
            });
            this.checkAchievements(uuid, name);
        });
    }

    /** The rating of this type, or the default when nothing was saved yet. */
    public int getRating(UUID uuid, GameType type) {
        Map<String, PlayerStats> stats = this.cache.get(uuid);
        PlayerStats typeStats = stats == null ? null : stats.get(type.getKey());
        // 1000 when the player is not cached or has nothing stored for this type.
        return typeStats == null ? 1000 : typeStats.get(Stat.RATING);
    }

    /** Whether the ratings of this type are used and shown. */
    public boolean isRated(GameType type) {
        // True only with statistics on, stats.rating.enabled set and the type's key listed in
        // stats.rating.games, compared ignoring case.
        return this.isEnabled() && config().getBoolean("stats.rating.enabled")
                && config().getData().getStringList("stats.rating.games").stream()
                .anyMatch(key -> key.equalsIgnoreCase(type.getKey()));
    }

    // reading

    public CompletableFuture<Map<String, PlayerStats>> load(UUID uuid) {
        return this.query(storage -> storage.load(uuid));
    }

    public CompletableFuture<Map<String, PlayerStats>> load(String name) {
        // The online lookup uses the Bukkit API on the calling thread; only offline names reach
        // storage.find on the worker. An unknown name gives an empty map.
        Player online = Bukkit.getPlayerExact(name);
        UUID uuid = online == null ? null : online.getUniqueId();
        return this.query(storage -> {
            UUID player = uuid != null ? uuid : storage.find(name);
            return player == null ? Map.of() : storage.load(player);
        });
    }

    public CompletableFuture<List<PlayerStats>> top(Stat stat, @Nullable GameType type) {
        return this.query(storage -> storage.top(stat, type == null ? null : type.getKey(), TOP_SIZE));
    }

    @Nullable
    public Map<String, PlayerStats> getCached(UUID uuid) {
        return this.cache.get(uuid);
    }

    public List<PlayerStats> getTop(Stat stat) {
        return this.top.getOrDefault(stat, List.of());
    }

    public void refreshTop() {
        this.run(storage -> {
            // Built on the worker and then swapped in whole, so getTop() never reads a half-filled
            // map.
            Map<Stat, List<PlayerStats>> top = new EnumMap<>(Stat.class);
            for (Stat stat : Stat.values()) {
                top.put(stat, storage.top(stat, null, TOP_SIZE));
            }
            this.top = top;
        });
    }

    private void loadCache(UUID uuid) {
        this.run(storage -> {
            // All three caches are filled before checkAchievements runs. unlock() only records new
            // unlocks in the cache when the player's achievements entry already exists.
            Map<String, PlayerStats> stats = Map.copyOf(storage.load(uuid));
            this.achievements.put(uuid, Map.copyOf(storage.loadAchievements(uuid)));
            this.settings.put(uuid, Map.copyOf(storage.loadSettings(uuid)));
            this.cache.put(uuid, stats);
            // The name comes from the first stored row; a player with no stats has no name and no
            // check.
            if (!stats.isEmpty()) {
                // unlock what the saved stats already reach
                this.checkAchievements(uuid, stats.values().iterator().next().name());
            }
        });
    }

    /** Passes the cached totals over all game types to the achievements. */
    private void checkAchievements(UUID uuid, String name) {
        Map<String, PlayerStats> stats = this.cache.get(uuid);
        Achievements manager = this.plugin.getAchievements();
        // Nothing happens when the player is not cached or the plugin has no achievements manager.
        if (stats == null || manager == null) {
            return;
        }
        manager.onStats(PlayerStats.total(uuid, name, stats.values()));
    }

    @Nullable
    public Map<String, Long> getCachedAchievements(UUID uuid) {
        return this.achievements.get(uuid);
    }

    public CompletableFuture<Map<String, Long>> loadAchievements(String name) {
        Player online = Bukkit.getPlayerExact(name);
        UUID uuid = online == null ? null : online.getUniqueId();
        return this.query(storage -> {
            UUID player = uuid != null ? uuid : storage.find(name);
            return player == null ? Map.of() : storage.loadAchievements(player);
        });
    }

    /**
     * Saves the achievement unless the player already has it.
     * The callback runs on the main thread when it was newly saved.
     */
    public void unlock(UUID uuid, String name, String achievement, Runnable unlocked) {
        // A cache hit skips the worker. Without a cached entry, the storage decides through
        // addAchievement.
        Map<String, Long> cached = this.achievements.get(uuid);
        if (cached != null && cached.containsKey(achievement)) {
            return;
        }
        // Taken on the caller's thread, so the stored time is when unlock was called, not when the
        // write ran.
        long time = System.currentTimeMillis();
        this.run(storage -> {
            if (!storage.addAchievement(uuid, name, achievement, time)) {
                return; // already saved
            }
            this.achievements.computeIfPresent(uuid, (key, old) -> {
                Map<String, Long> copy = new HashMap<>(old);
                copy.put(achievement, time);
                return Map.copyOf(copy);
            });
            // With an inline executor the task may already be on the main thread, so the callback
            // runs directly. From the worker it is scheduled instead, and only while the plugin is
            // enabled.
            if (Bukkit.isPrimaryThread()) {
                unlocked.run();
            } else if (this.plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(this.plugin, unlocked);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        this.loadCache(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Queued on the same single worker, so it runs after a loadCache from the join that may
        // still be pending. Removing directly could let that load re-add the entries of a player
        // who has left.
        this.run(storage -> {
            this.cache.remove(uuid);
            this.achievements.remove(uuid);
            this.settings.remove(uuid);
        });
    }

    // player settings

    @Nullable
    public String getSetting(UUID uuid, String key) {
        Map<String, String> player = this.settings.get(uuid);
        return player == null ? null : player.get(key);
    }

    public void setSetting(UUID uuid, String name, String key, @Nullable String value) {
        if (!this.isEnabled()) {
            return;
        }
        // the cache is updated right away, the storage afterwards
        this.settings.compute(uuid, (ignored, old) -> {
            Map<String, String> copy = old == null ? new HashMap<>() : new HashMap<>(old);
            if (value == null) {
                copy.remove(key);
            } else {
                copy.put(key, value);
            }
            return Map.copyOf(copy);
        });
        this.run(storage -> storage.setSetting(uuid, name, key, value));
    }

    // full top

    public java.util.concurrent.CompletableFuture<Map<Stat, List<PlayerStats>>> topOfAll() {
        // Runs the same queries as refreshTop() but returns them to the caller and leaves the
        // cached top list alone.
        return this.query(storage -> {
            Map<Stat, List<PlayerStats>> top = new EnumMap<>(Stat.class);
            for (Stat stat : Stat.values()) {
                top.put(stat, storage.top(stat, null, TOP_SIZE));
            }
            return top;
        });
    }

    /**
     * Sets the given stats to zero for everyone and reloads the cached stats
     * once the storage is done.
     */
    public java.util.concurrent.CompletableFuture<Void> reset(java.util.Collection<Stat> stats) {
        // The reload covers only players cached when the task runs; their achievements and
        // settings caches are not reloaded.
        java.util.concurrent.CompletableFuture<Void> future = this.query(storage -> {
            storage.reset(stats);
            // achievements are kept
            for (UUID uuid : this.cache.keySet()) {
                this.cache.put(uuid, Map.copyOf(storage.load(uuid)));
            }
            return null;
        });
        // Queued after the reset on the single worker, so the new top list reads the zeroed
        // values.
        this.refreshTop();
        return future;
    }

    /**
     * total is null when the name matched no player.
     */
    public record Profile(Map<String, Long> unlocked, @Nullable PlayerStats total) {

        @Nullable
        public PlayerStats total() {
            return this.total;
        }
    }

    /**
     * The achievements and the total of one player, found by name.
     */
    public java.util.concurrent.CompletableFuture<Profile> loadProfile(String name) {
        Player online = Bukkit.getPlayerExact(name);
        UUID uuid = online == null ? null : online.getUniqueId();
        return this.query(storage -> {
            UUID player = uuid != null ? uuid : storage.find(name);
            if (player == null) {
                return new Profile(Map.of(), null);
            }
            Map<String, PlayerStats> stats = storage.load(player);
            // Uses the name from a stored row, and falls back to the given name when the player
            // has no stats.
            String playerName = stats.isEmpty() ? name : stats.values().iterator().next().name();
            return new Profile(storage.loadAchievements(player),
                    PlayerStats.total(player, playerName, stats.values()));
        });
    }

}
