/*
 * Entry point of the plugin: onEnable stores the static instance, loads the config texts and
 * prefixes, builds the plugin's services in a fixed order, registers listeners and placeholder
 * hooks, caches a user for each online player and only then starts the background tasks, while
 * onDisable tears them down again behind null checks. Other code reaches the services through
 * getInstance and the getters. The class also holds the state several callers share: the message
 * prefixes, the per-UUID GamePlayer cache, a module-enablement cache keyed to the config version,
 * and a batching counter that folds many visibility updates into one.
 */
package com.brisavel.survivalgames;

import com.brisavel.survivalgames.arena.ArenaManager;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.commands.CommandManager;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Duels;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameManager;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Loot;
import com.brisavel.survivalgames.game.SignManager;
import com.brisavel.survivalgames.integrations.BedrockForms;
import com.brisavel.survivalgames.integrations.Discord;
import com.brisavel.survivalgames.integrations.EconomySupport;
import com.brisavel.survivalgames.integrations.EssentialsSupport;
import com.brisavel.survivalgames.integrations.MultiverseSupport;
import com.brisavel.survivalgames.integrations.NpcSupport;
import com.brisavel.survivalgames.integrations.PartySupport;
import com.brisavel.survivalgames.integrations.SgExpansion;
import com.brisavel.survivalgames.integrations.SgMiniPlaceholders;
import com.brisavel.survivalgames.integrations.TabSupport;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.Sidebar;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.listeners.PlayerListener;
import com.brisavel.survivalgames.listeners.ProtectionListener;
import com.brisavel.survivalgames.listeners.TeleportListener;
import com.brisavel.survivalgames.listeners.UhcListener;
import com.brisavel.survivalgames.modules.Alliances;
import com.brisavel.survivalgames.modules.ArenaEvents;
import com.brisavel.survivalgames.modules.Backpack;
import com.brisavel.survivalgames.modules.Betting;
import com.brisavel.survivalgames.modules.Bounty;
import com.brisavel.survivalgames.modules.BuildMode;
import com.brisavel.survivalgames.modules.ChestLock;
import com.brisavel.survivalgames.modules.Cosmetics;
import com.brisavel.survivalgames.modules.Fallen;
import com.brisavel.survivalgames.modules.ForceField;
import com.brisavel.survivalgames.modules.GameModule;
import com.brisavel.survivalgames.modules.GravityGrenade;
import com.brisavel.survivalgames.modules.InventoryView;
import com.brisavel.survivalgames.modules.Kits;
import com.brisavel.survivalgames.modules.OfflineNpc;
import com.brisavel.survivalgames.modules.Quell;
import com.brisavel.survivalgames.modules.Reaping;
import com.brisavel.survivalgames.modules.Restrictions;
import com.brisavel.survivalgames.modules.Sponsor;
import com.brisavel.survivalgames.modules.SupplyDrop;
import com.brisavel.survivalgames.modules.ToxicRain;
import com.brisavel.survivalgames.modules.Tracker;
import com.brisavel.survivalgames.modules.TrainingScores;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.replay.Replays;
import com.brisavel.survivalgames.stats.Achievements;
import com.brisavel.survivalgames.stats.Leaderboards;
import com.brisavel.survivalgames.stats.Seasons;
import com.brisavel.survivalgames.stats.StatsManager;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public class SurvivalGames extends JavaPlugin {

    /** The default prefix of the messages, taken from the config file's prefix. */
    public static Component PREFIX = Component.empty();

    /**
     * The prefix of a game type; if undefined, the default prefix is used instead. Mirrors
     * <code>&lt;type&gt;.prefix</code> from the config file.
     */
    private static final Map<GameType, Component> TYPE_PREFIXES = new EnumMap<>(GameType.class);

    public static final String ADMIN_PERMISSION = "sg.admin";

    /**
     * Assigned as the first step of onEnable and null before that, which is why prefixFor checks
     * it.
     */
    private static SurvivalGames instance;
    /**
     * Keyed by UUID; getUser replaces an entry whose GamePlayer wraps a different Player object,
     * and onDisable empties the map.
     */
    private final Map<UUID, GamePlayer> users = new ConcurrentHashMap<>();

    /** Which game types (modules.name.games in the config file) a module is enabled for. */
    private final Map<String, Set<String>> moduleGames = new ConcurrentHashMap<>();
    /**
     * Config version the moduleGames cache was filled for; -1 makes the first isModuleEnabled call
     * record the real version, unless the config itself reports -1.
     */
    private volatile int moduleVersion = -1;

    /** The nesting depth of the batches holding updateVisibility() off; deferred update if not zero. */
    private int visibilityBatches;
    /**
     * Set by updateVisibility while a batch is open; batchVisibility clears it and runs the
     * deferred update once the outermost batch ends.
     */
    private boolean visibilityChanged;

    /** The registered game modules. */
    private final List<GameModule> modules = new ArrayList<>();

    private FileManager fileManager;
    private ArenaManager arenaManager;
    private GameManager gameManager;
    private NetworkManager networkManager;
    private SignManager signManager;
    private Loot loot;
    private CommandManager commandManager;
    private BuildMode buildMode;
    private Backpack backpack;
    private GravityGrenade gravityGrenade;
    private UhcListener uhcListener;
    private Sidebar sidebar;
    private StatsManager stats;
    private Tracker tracker;
    private SupplyDrop supplyDrop;
    private InventoryView inventoryView;
    private Kits kits;
    private Duels duels;
    private Bounty bounty;
    private Betting betting;
    private Alliances alliances;
    private Fallen fallen;
    private TrainingScores trainingScores;
    private Reaping reaping;
    private Quell quell;
    private ArenaEvents arenaEvents;
    private Sponsor sponsor;
    private OfflineNpc offlineNpc;
    private Leaderboards leaderboards;
    /**
     * These three start as NONE instead of null, so their getters return an object even before
     * onEnable replaces them and setters can later swap them.
     */
    private EssentialsSupport essentials = EssentialsSupport.NONE;
    private TabSupport tabSupport = TabSupport.NONE;
    private BedrockForms bedrockForms = BedrockForms.NONE;
    private PartySupport partySupport;
    private EconomySupport economySupport;
    private NpcSupport npcSupport;
    private Replays replays;
    private UpdateChecker updateChecker;
    private Achievements achievements;
    private Telemetry telemetry;
    private UsageStats usageStats;
    private Discord discord;
    private Seasons seasons;
    private Cosmetics cosmetics;

    public static SurvivalGames getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before any service is created, so getInstance and prefixFor already work for the
        // rest of start-up.
        instance = this;

        MultiverseSupport.hook(this);
        GameWorld.deleteLeftovers();

        // The file manager has to exist before loadTexts, which reads the prefixes through it, and
        // before every service below.
        this.fileManager = new FileManager();
        loadTexts();

        this.usageStats = new UsageStats(this);
        this.telemetry = new Telemetry(this);
        // Error reporting starts right after telemetry is created, ahead of all the other
        // services, while telemetry.start is held back to the end of onEnable.
        this.telemetry.startErrorReports();
        this.loot = new Loot(this);
        this.stats = new StatsManager(this);
        this.discord = new Discord(this);
        this.achievements = new Achievements(this);
        this.seasons = new Seasons(this);
        this.cosmetics = new Cosmetics(this);
        this.leaderboards = new Leaderboards(this);
        this.inventoryView = new InventoryView(this);
        this.kits = new Kits(this);
        this.duels = new Duels(this);
        this.bounty = new Bounty(this);
        this.betting = new Betting(this);
        this.alliances = new Alliances(this);
        this.fallen = new Fallen(this);
        this.trainingScores = new TrainingScores(this);
        this.reaping = new Reaping(this);
        this.quell = new Quell(this);
        this.arenaEvents = new ArenaEvents(this);
        this.sponsor = new Sponsor(this);
        this.offlineNpc = new OfflineNpc(this);
        this.essentials = EssentialsSupport.create(this);
        this.tabSupport = TabSupport.create(this);
        this.partySupport = new PartySupport(this);
        this.economySupport = new EconomySupport(this);
        this.arenaManager = new ArenaManager(this);
        this.gameManager = new GameManager(this);
        this.networkManager = new NetworkManager(this);
        this.buildMode = new BuildMode();
        this.backpack = new Backpack(this);
        this.gravityGrenade = new GravityGrenade(this);
        this.uhcListener = new UhcListener(this);
        this.sidebar = new Sidebar(this);
        this.tracker = new Tracker(this);
        this.supplyDrop = new SupplyDrop(this);
        this.replays = new Replays(this);
        // Runs only after the arena, game and network managers exist; the sign manager and NPC
        // support are created after the games.
        this.networkManager.ensureGame();
        this.gameManager.createAutoGames();
        this.signManager = new SignManager(this);
        this.npcSupport = new NpcSupport(this);
        this.bedrockForms = BedrockForms.create(this);
        // A failure here is only logged, so enabling goes on with commandManager left null until
        // setCommandManager fills it.
        try {
            this.commandManager = new CommandManager(this);
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't register the commands of SurvivalGames: " + ex);
        }

        // The instances kept in fields are the same ones registered here, so the getters and the
        // event handlers share state; the rest are created only for registration.
        register(new PlayerListener(this), new ProtectionListener(this), new TeleportListener(this),
                new Menu.ChestListener(), this.buildMode, this.backpack, new ChestLock(this), this.gravityGrenade,
                new ToxicRain(this), new ForceField(this), this.stats, this.inventoryView, this.leaderboards, new Restrictions(this), this.offlineNpc,
                this.replays, this.replays.getRecordingListener(), this.uhcListener, this.cosmetics);

        // Unlike the MiniPlaceholders hook below, this registration isn't wrapped in a try, so an
        // exception here leaves onEnable.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new SgExpansion(this).register();
        }

        // Checked separately from PlaceholderAPI, so either, both or neither can be hooked; a
        // failure here is only logged.
        if (Bukkit.getPluginManager().isPluginEnabled("MiniPlaceholders")) {
            try {
                new SgMiniPlaceholders(this).register();
                Debug.info("Hooked into MiniPlaceholders");
            } catch (Exception | LinkageError ex) {
                Debug.warn("Couldn't register the placeholders for MiniPlaceholders: " + ex);
            }
        }

        // Players already online when the plugin enables get a cached GamePlayer here, since they
        // won't trigger a join.
        for (Player player : Bukkit.getOnlinePlayers()) getUser(player);

        // The update checker, telemetry and usage stats start last, once every service they might
        // reach is built.
        this.updateChecker = new UpdateChecker(this);
        this.updateChecker.start();
        this.telemetry.start();
        this.usageStats.start();
    }

    @Override
    public void onDisable() {
        // Each step checks for null because onEnable may have stopped partway and left later
        // fields unset; games are stopped first, before the file-job wait and the remaining
        // teardown.
        if (this.gameManager != null) this.gameManager.stopAll();

        // wait up to 10 seconds for the pending file jobs
        FileJobs.awaitAll(10000L);
        if (this.replays != null) this.replays.close();
        if (this.npcSupport != null) this.npcSupport.removeStatus();

        if (this.arenaManager != null) this.arenaManager.stopAll();
        if (this.buildMode != null) this.buildMode.restoreAll();
        if (this.backpack != null) this.backpack.removeRecipe();
        if (this.gravityGrenade != null) this.gravityGrenade.removeRecipe();
        if (this.uhcListener != null) this.uhcListener.removeRecipe();

        if (this.offlineNpc != null) this.offlineNpc.removeAll();

        if (this.stats != null) this.stats.stop();
        if (this.discord != null) this.discord.close();
        if (this.telemetry != null) this.telemetry.stop();

        // Dropped last, after every service that might still look up users has been stopped.
        this.users.clear();
    }

    /**
     * Registers each listener with this plugin as owner, in the given order.
     */
    private void register(Listener... listeners) {
        for (Listener listener : listeners) {
            Bukkit.getPluginManager().registerEvents(listener, this);
        }
    }

    /**
     * Only the config, the texts and prefixes, and the stats are reloaded; the other services keep
     * their state. It needs onEnable to have run, since fileManager and stats aren't null-checked.
     */
    public void reload() {
        if (this.telemetry != null) this.telemetry.breadcrumb("plugin", "reload");
        this.fileManager.reloadConfig();
        loadTexts();
        this.stats.reload();
    }

    /** Reads the prefixes from the config file and loads the texts. */
    private void loadTexts() {
        String prefix = this.fileManager.getConfigFile().getString("prefix");
        // A missing or blank prefix becomes an empty component; otherwise a blank is appended, so
        // "[SG]" yields "[SG] " and messages need no extra space.
        PREFIX = prefix == null || prefix.isBlank() ? Component.empty() : I.text(prefix + " ");

        // Cleared first so that a type whose prefix was removed from the config falls back to
        // PREFIX after a reload.
        TYPE_PREFIXES.clear();
        for (GameType type : GameType.values()) {
            String typePrefix = this.fileManager.getConfigFile().getString(type.getKey() + ".prefix");
            if (typePrefix != null && !typePrefix.isBlank()) TYPE_PREFIXES.put(type, I.text(typePrefix + " "));
        }

        I.load();
    }

    /** The prefix of the given game type (including a trailing blank), or the default prefix if undefined. */
    public static Component prefix(@Nullable GameType type) {
        // A null type or a type without its own entry yields PREFIX.
        return type == null ? PREFIX : TYPE_PREFIXES.getOrDefault(type, PREFIX);
    }

    /** The prefix matching the sender's current game type, or the default prefix if the sender isn't in a game. */
    public static Component prefixFor(@Nullable CommandSender recipient) {
        // Senders that aren't players, or calls before onEnable, get PREFIX; users.get is used
        // instead of getUser so that no user is created just for a prefix.
        if (!(recipient instanceof Player player) || instance == null) return PREFIX;
        GamePlayer user = instance.users.get(player.getUniqueId());
        Game game = user == null ? null : user.getGame();
        return game == null ? PREFIX : prefix(game.getType());
    }

    public GamePlayer getUser(Player player) {
        GamePlayer gamePlayer = this.users.get(player.getUniqueId());
        // A reconnecting player gets a new Player object under the same UUID, so the old
        // GamePlayer is replaced rather than reused.
        if (gamePlayer == null || gamePlayer.getPlayer() != player) { // cached user belongs to another Player instance
            gamePlayer = new GamePlayer(player);
            this.users.put(player.getUniqueId(), gamePlayer);
        }
        return gamePlayer;
    }

    /** Removes the cached user of the player. */
    public void removeUser(Player player) {
        this.users.remove(player.getUniqueId());
    }

    /** Runs the action with the visibility update held off, then pushes a single update. */
    public void batchVisibility(Runnable action) {
        // Batches may nest: with an outer and an inner batch the counter goes 1, 2, back to 1 with
        // no update, then 0 with one update if anything asked for it. The finally keeps the count
        // right even when the action throws.
        this.visibilityBatches++;
        try {
            action.run();
        } finally {
            if (--this.visibilityBatches == 0 && this.visibilityChanged) {
                this.visibilityChanged = false;
                updateVisibility();
            }
        }
    }

    /** Adjusts the mutual visibility of all online players to their games, spectators and playbacks. */
    public void updateVisibility() {
        // While the plugin is disabled nothing happens, and the request isn't remembered for
        // later.
        if (!isEnabled()) return;
        // Inside a batch the call only marks that an update is due.
        if (this.visibilityBatches > 0) {
            this.visibilityChanged = true;
            return;
        }
        // Every ordered pair of online players is checked, so each direction is decided on its
        // own; the cost grows with the square of the player count.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            GamePlayer viewerUser = getUser(viewer);
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (viewer == target) continue;
                GamePlayer targetUser = getUser(target);
                // Both sides in the same game (or both in none, since both are null) is required;
                // a spectator is seen only by spectators, while spectators see active players; a
                // player being played back is hidden from everyone.
                boolean visible = viewerUser.getGame() == targetUser.getGame()
                        && (!targetUser.isSpectator() || viewerUser.isSpectator())
                        && (this.replays == null || this.replays.getPlayback(target) == null);
                // show and hide are called only when the current state differs from the wanted
                // one.
                if (visible && !viewer.canSee(target)) {
                    viewer.showPlayer(this, target);
                } else if (!visible && viewer.canSee(target)) {
                    viewer.hidePlayer(this, target);
                }
            }
        }
    }

    /**
     * Whether a game module is enabled for the given game's type, as listed in
     * modules.name.games of the config file (unless modules.name.enabled is false).
     */
    public boolean isModuleEnabled(String module, @Nullable Game game) {
        // Without a game no module counts as enabled.
        if (game == null) return false;
        ConfigFile config = this.fileManager.getConfigFile();
        // Comparing versions on each call means a changed config clears the cache, and each
        // module's entry is rebuilt on its next lookup.
        if (config.getVersion() != this.moduleVersion) { // config changed: re-read the modules
            this.moduleGames.clear();
            this.moduleVersion = config.getVersion();
        }
        // Computed once per module and config version: enabled defaults to true, a disabled module
        // maps to an empty set, and a missing games list also yields an empty set, so the module
        // is off for every type. Entries are lower-cased with Locale.ROOT and match only type keys
        // written in lower case.
        return this.moduleGames.computeIfAbsent(module, key -> {
            if (!config.getData().getBoolean("modules." + key + ".enabled", true)) return Set.of();
            Set<String> types = new HashSet<>();
            for (String type : config.getData().getStringList("modules." + key + ".games")) types.add(type.toLowerCase(Locale.ROOT));
            return types;
        }).contains(game.getType().getKey());
    }

    /** Registers a game module. */
    public void registerModule(GameModule module) {
        // Neither deduplicates nor checks the module; registering it twice lists it twice.
        this.modules.add(module);
    }

    public List<GameModule> getModules() {
        // Returns the list itself, so callers see later registrations and can change it.
        return this.modules;
    }

    public FileManager getFileManager() {
        return this.fileManager;
    }

    public ArenaManager getArenaManager() {
        return this.arenaManager;
    }

    public GameManager getGameManager() {
        return this.gameManager;
    }

    public NetworkManager getNetworkManager() {
        return this.networkManager;
    }

    public SignManager getSignManager() {
        return this.signManager;
    }

    public Loot getLoot() {
        return this.loot;
    }

    /**
     * Null when CommandManager construction failed in onEnable.
     */
    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    public void setCommandManager(CommandManager commandManager) {
        this.commandManager = commandManager;
    }

    public BuildMode getBuildMode() {
        return this.buildMode;
    }

    public Backpack getBackpack() {
        return this.backpack;
    }

    public Sidebar getSidebar() {
        return this.sidebar;
    }

    public StatsManager getStats() {
        return this.stats;
    }

    public Tracker getTracker() {
        return this.tracker;
    }

    public SupplyDrop getSupplyDrop() {
        return this.supplyDrop;
    }

    public InventoryView getInventoryView() {
        return this.inventoryView;
    }

    public Duels getDuels() {
        return this.duels;
    }

    public Kits getKits() {
        return this.kits;
    }

    public Leaderboards getLeaderboards() {
        return this.leaderboards;
    }

    public Bounty getBounty() {
        return this.bounty;
    }

    public Betting getBetting() {
        return this.betting;
    }

    public Alliances getAlliances() {
        return this.alliances;
    }

    public Fallen getFallen() {
        return this.fallen;
    }

    public TrainingScores getTrainingScores() {
        return this.trainingScores;
    }

    public Reaping getReaping() {
        return this.reaping;
    }

    public Quell getQuell() {
        return this.quell;
    }

    public ArenaEvents getArenaEvents() {
        return this.arenaEvents;
    }

    public Sponsor getSponsor() {
        return this.sponsor;
    }

    public OfflineNpc getOfflineNpc() {
        return this.offlineNpc;
    }

    public EssentialsSupport getEssentials() {
        return this.essentials;
    }

    /**
     * The setters swap a service held by the plugin, so callers afterwards get the new object from
     * the getter.
     */
    public void setEssentials(EssentialsSupport essentials) {
        this.essentials = essentials;
    }

    public TabSupport getTabSupport() {
        return this.tabSupport;
    }

    public void setTabSupport(TabSupport tabSupport) {
        this.tabSupport = tabSupport;
    }

    public BedrockForms getBedrockForms() {
        return this.bedrockForms;
    }

    public void setBedrockForms(BedrockForms bedrockForms) {
        this.bedrockForms = bedrockForms;
    }

    public PartySupport getPartySupport() {
        return this.partySupport;
    }

    public EconomySupport getEconomySupport() {
        return this.economySupport;
    }

    public NpcSupport getNpcSupport() {
        return this.npcSupport;
    }

    /**
     * May be null before onEnable has created it, which updateVisibility and onDisable check for.
     */
    public Replays getReplays() {
        return this.replays;
    }

    public UpdateChecker getUpdateChecker() {
        return this.updateChecker;
    }

    public Achievements getAchievements() {
        return this.achievements;
    }

    public Discord getDiscord() {
        return this.discord;
    }

    public Seasons getSeasons() {
        return this.seasons;
    }

    public Cosmetics getCosmetics() {
        return this.cosmetics;
    }

    /**
     * Null before onEnable; reload and onDisable check for that.
     */
    public Telemetry getTelemetry() {
        return this.telemetry;
    }

    public UsageStats getUsageStats() {
        return this.usageStats;
    }

}
