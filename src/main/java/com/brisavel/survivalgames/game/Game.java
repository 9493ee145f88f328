package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.Telemetry;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.arena.Lobby;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.integrations.Discord;
import com.brisavel.survivalgames.integrations.EconomySupport;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.modules.Betting;
import com.brisavel.survivalgames.modules.GameModule;
import com.brisavel.survivalgames.stats.Rating;
import com.brisavel.survivalgames.stats.Stat;
import com.brisavel.survivalgames.user.GamePlayer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * A game of one arena, from the lobby to the winner.
 * <p>
 * Subclasses carry the mode specific rules. Everything shared — lifecycle, members, participants, teams, world,
 * messaging and the match timer — lives here.
 */
public abstract class Game {

    public static final String START_PERMISSION = "sg.start";

    /**
     * How many ticks a fresh spawn is protected from the start platform check.
     */
    static final int PLATFORM_SAFE_AT_START = 60;
    /**
     * The cool-down in ticks after a platform warning.
     */
    static final int PLATFORM_SAFE_AFTER_WARNING = 40;

    /**
     * Seconds left (in the lobby and the start countdown) at which a countdown message is broadcast.
     */
    protected static final Set<Integer> COUNTDOWN_MESSAGES = Set.of(60, 30, 20, 10, 5, 4, 3, 2, 1);

    protected final SurvivalGames plugin;
    protected final Arena arena;
    protected final GameWorld gameWorld;

    /**
     * The copied lobby world, loaded while the game waits.
     */
    @Nullable
    private GameWorld lobbyWorld;

    /**
     * Who plays in which team.
     */
    protected final Teams teams = new Teams();
    /**
     * Everyone taking part in the match, by UUID.
     */
    protected final Map<UUID, Participant> participants = new ConcurrentHashMap<>();
    private final List<GamePlayer> members = new CopyOnWriteArrayList<>();
    private final BukkitTask ticker;

    /**
     * The match state.
     */
    private GameState state = GameState.LOBBY;
    /**
     * Seconds left on the running countdown, or {@code -1} while no countdown runs.
     */
    private int countdown = -1;
    /**
     * Set when the game is torn down.
     */
    private boolean stopped;
    /**
     * How many were eliminated so far — orders the placements.
     */
    private int eliminations;
    /**
     * The name of the winning team, null while there is none or on a draw.
     */
    @Nullable
    private String winner;
    private List<Location> spawns = List.of();
    /**
     * Backpack contents by name.
     */
    private final Map<String, String> backpacks = new ConcurrentHashMap<>();
    /**
     * Bounty pools.
     */
    private final Map<UUID, Map<UUID, Double>> bounties = new ConcurrentHashMap<>();
    /**
     * The spectator bets, settled at the end.
     */
    private final List<Betting.Bet> bets = new CopyOnWriteArrayList<>();
    /**
     * Accepted alliances.
     */
    private final Map<UUID, Set<UUID>> alliances = new ConcurrentHashMap<>();
    /**
     * Per-game data of the modules.
     */
    private final Map<GameModule, Object> moduleData = new HashMap<>();
    /**
     * Open alliance requests.
     */
    private final Map<UUID, Set<UUID>> allyRequests = new ConcurrentHashMap<>();
    /**
     * The fallen players.
     */
    private final List<UUID> fallen = new CopyOnWriteArrayList<>();
    /**
     * Seconds since the match started.
     */
    private int runningSeconds;

    protected Game(SurvivalGames plugin, Arena arena, GameWorld gameWorld) {
        this.plugin = plugin;
        this.arena = arena;
        this.gameWorld = gameWorld;
        World world = gameWorld.load();
        setupWorld(world);
        // The ticker starts after 20 ticks and repeats every 20, so one call is about one second.
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public Arena getArena() {
        return arena;
    }

    public abstract GameType getType();

    /**
     * The settings of the arena.
     */
    public ConfigurationSection settings() {
        return arena.settings();
    }

    public World getWorld() {
        return Objects.requireNonNull(gameWorld.getWorld(), "world of the game isn't loaded");
    }

    public GameWorld getGameWorld() {
        return gameWorld;
    }

    /**
     * Whether the given world belongs to the game — the arena world or its loaded lobby copy.
     */
    public boolean hasWorld(World world) {
        return world.equals(gameWorld.getWorld())
                || (lobbyWorld != null && world.equals(lobbyWorld.getWorld()));
    }

    public GameState getState() {
        return state;
    }

    protected void setState(GameState state) {
        this.state = state;
        plugin.getTelemetry().gameState(this, state);
    }

    public boolean isStopped() {
        return stopped;
    }

    public Teams getTeams() {
        return teams;
    }

    /**
     * Live backpacks by name, valued by the saved inventory strings.
     */
    public Map<String, String> getBackpacks() {
        return backpacks;
    }

    /**
     * Running bounty pools, refunded at the end.
     */
    public Map<UUID, Map<UUID, Double>> getBounties() {
        return bounties;
    }

    /**
     * The spectator bets to settle at the end.
     */
    public List<Betting.Bet> getBets() {
        return bets;
    }

    /**
     * Confirmed alliances.
     */
    public Map<UUID, Set<UUID>> getAlliances() {
        return alliances;
    }

    /**
     * Retrieves the per-game data a module stored under its key, null if there is none of the given type.
     */
    @Nullable
    public <T> T getModuleData(GameModule module, Class<T> type) {
        Object data = moduleData.get(module);
        // Data of another type, or none at all, yields null because isInstance is false for null.
        return type.isInstance(data) ? type.cast(data) : null;
    }

    /**
     * Retrieves the per-game data of the given module, creating it on first use.
     */
    public <T> T getModuleData(GameModule module, Class<T> type, Supplier<T> create) {
        T data = getModuleData(module, type);
        if (data == null) {
            data = create.get();
            moduleData.put(module, data);
        }
        return data;
    }

    /**
     * Stores the per-game data of the given module, removing it when null.
     */
    public void setModuleData(GameModule module, @Nullable Object data) {
        if (data == null) {
            moduleData.remove(module);
        } else {
            moduleData.put(module, data);
        }
    }

    /**
     * Open alliance requests.
     */
    public Map<UUID, Set<UUID>> getAllyRequests() {
        return allyRequests;
    }

    /**
     * The fallen players.
     */
    public List<UUID> getFallen() {
        return fallen;
    }

    /**
     * Seconds since the match started.
     */
    public int getRunningSeconds() {
        return runningSeconds;
    }

    /**
     * Whether the final phase has started.
     */
    public boolean isFinalPhase() {
        return false;
    }

    /**
     * Whether PVP is allowed right now.
     */
    public boolean isPvpAllowed() {
        return true;
    }

    /**
     * When the game opens, null for modes without one.
     */
    @Nullable
    public Instant getOpening() {
        return null;
    }

    /**
     * Hook called when the game changed.
     */
    public void changed() {
    }

    /**
     * Sets up the game world after it was loaded.
     */
    protected abstract void setupWorld(World world);

    public List<GamePlayer> getMembers() {
        return List.copyOf(members);
    }

    public boolean isMember(Player player) {
        return members.stream().anyMatch(member -> member.getPlayer().equals(player));
    }

    public List<GamePlayer> getPlayers() {
        return members.stream().filter(member -> !member.isSpectator()).toList();
    }

    public List<GamePlayer> getSpectators() {
        return members.stream().filter(GamePlayer::isSpectator).toList();
    }

    public Collection<Participant> getParticipants() {
        return List.copyOf(participants.values());
    }

    /**
     * Whether the game was emptied and can be discarded.
     */
    public boolean isUnused() {
        // A game counts as unused only in the lobby with neither members nor participants. A
        // running game whose players all left is never reported as unused here.
        return getState() == GameState.LOBBY && members.isEmpty() && participants.isEmpty();
    }

    @Nullable
    public Participant getParticipant(UUID uuid) {
        return participants.get(uuid);
    }

    /**
     * The participant with the given name, ignoring case.
     */
    @Nullable
    public Participant findParticipant(String name) {
        return participants.values().stream()
                .filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public List<Participant> getAlive() {
        return participants.values().stream().filter(Participant::isAlive).toList();
    }

    public List<GameTeam> getAliveTeams() {
        return teams.getTeams().stream().filter(this::isAlive).toList();
    }

    public boolean isAlive(GameTeam team) {
        return team.getMembers().stream().map(participants::get).anyMatch(p -> p != null && p.isAlive());
    }

    /**
     * The team the player belongs to, null if he has none
     */
    @Nullable
    public GameTeam getTeam(UUID player) {
        return teams.getTeam(player);
    }

    public String getName(UUID uuid) {
        Participant participant = participants.get(uuid);
        if (participant != null) {
            return participant.getName();
        }
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : uuid.toString();
    }

    /**
     * Registers the participant, or updates the name of an existing one.
     */
    protected Participant participate(UUID uuid, String name) {
        // computeIfAbsent keeps an existing participant with its state and only refreshes the
        // name, for example after a rename or a rejoin.
        Participant participant = participants.computeIfAbsent(uuid, key -> new Participant(key, name));
        participant.setName(name);
        return participant;
    }

    protected void removeParticipant(UUID uuid) {
        participants.remove(uuid);
        teams.removeMember(uuid);
    }

    public int getMaxPlayers() {
        return arena.getMaxPlayers();
    }

    /**
     * Sends a message to every member of the game — spectators included; the replay recording hears it too.
     */
    public void broadcast(Component message) {
        members.forEach(member -> member.getPlayer().sendMessage(message));
        plugin.getReplays().message(this, message);
    }

    /**
     * Sends a localized, prefixed message of this game to every member.
     */
    public void broadcast(LangText text, Object... arguments) {
        broadcast(prefixed(text, arguments));
    }

    /**
     * A prefixed message of this game's mode
     */
    public Component prefixed(LangText text, Object... arguments) {
        return I.prefixed(getType(), text, arguments);
    }

    /**
     * Prefixes a prebuilt message body with this game's mode
     */
    public Component prefixed(ComponentLike message) {
        return I.prefixed(getType(), message);
    }

    /**
     * Broadcasts to the members and also to online participants who are no longer members.
     */
    public void announce(LangText text, Object... arguments) {
        Component message = prefixed(text, arguments);
        broadcast(message);
        for (Participant participant : participants.values()) {
            Player player = participant.getPlayer();
            if (player != null && !isMember(player)) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Shows a title and sound to every member.
     */
    protected void showTitle(Title title, @Nullable Sound sound) {
        for (GamePlayer member : members) {
            member.getPlayer().showTitle(title);
            if (sound != null) {
                member.getPlayer().playSound(member.getPlayer(), sound, 1, 1);
            }
        }
    }

    public static String formatTime(int seconds) {
        // Negative values show as 00:00; for example 125 seconds shows as "02:05".
        seconds = Math.max(0, seconds);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A spoken duration: seconds, a minute, whole minutes or minutes and seconds.
     */
    public static net.kyori.adventure.text.Component formatDuration(int seconds) {
        seconds = Math.max(0, seconds);
        if (seconds < 60) {
            return I.i18n(LangText.DURATION_SECONDS, seconds);
        }
        if (seconds == 60) {
            return I.i18n(LangText.DURATION_MINUTE);
        }
        if (seconds % 60 == 0) {
            return I.i18n(LangText.DURATION_MINUTES, seconds / 60);
        }
        // For example, 125 seconds gives minutes 2 and seconds "05".
        return I.i18n(LangText.DURATION_MINUTES_SECONDS, seconds / 60,
                String.format("%02d", seconds % 60));
    }

    /**
     * A localized reason, a player cannot join this game right now, null if he may
     */
    @Nullable
    public abstract Component getJoinDenial(UUID uuid);

    public boolean isJoinable() {
        // The limit counts participants, not members, so spectators do not take lobby slots.
        return !stopped && state == GameState.LOBBY && participants.size() < getLobbyLimit();
    }

    /**
     * The player limit of this game's lobby.
     */
    public int getLobbyLimit() {
        return plugin.getReaping().getLobbyLimit(this);
    }

    public boolean isSpectatable() {
        return !stopped && (state == GameState.STARTING || state == GameState.RUNNING)
                && settings().getBoolean("spectators");
    }

    public boolean maySpectate(UUID uuid) {
        return isSpectatable();
    }

    /**
     * Makes the player a member, joining the waiting room if the game still is in its lobby.
     */
    public boolean join(GamePlayer gamePlayer) {
        Player player = gamePlayer.getPlayer();
        // A player can be a member of only one game at a time.
        if (gamePlayer.getGame() != null) {
            return false;
        }
        // A stopped game refuses everyone with the same message before the mode's own rules are
        // asked.
        Component denial = stopped ? I.i18n(LangText.GAME_NOT_JOINABLE) : getJoinDenial(player.getUniqueId());
        if (denial != null) {
            player.sendMessage(prefixed(denial));
            return false;
        }
        // enter() stores and clears the inventory before the lobby or running-game handling, and
        // restoring it happens in leave().
        enter(gamePlayer, false);
        if (state == GameState.LOBBY) {
            participate(player.getUniqueId(), player.getName());
            sendToLobby(player);
            broadcast(LangText.GAME_JOINED, player.getName(), participants.size(), getMaxPlayers());
            onLobbyJoin(gamePlayer);
        } else {
            onJoinRunning(gamePlayer);
        }
        plugin.updateVisibility();
        return true;
    }

    /**
     * Makes the player watch the running game.
     */
    public boolean spectate(GamePlayer gamePlayer) {
        if (gamePlayer.getGame() != null) {
            return false;
        }
        if (!maySpectate(gamePlayer.getPlayer().getUniqueId())) {
            gamePlayer.getPlayer().sendMessage(prefixed(LangText.GAME_NOT_SPECTATABLE));
            return false;
        }
        enter(gamePlayer, true);
        makeSpectator(gamePlayer, null);
        plugin.getUsageStats().used(UsageStats.Feature.SPECTATE);
        return true;
    }

    private void enter(GamePlayer gamePlayer, boolean spectator) {
        Player player = gamePlayer.getPlayer();
        if (plugin.getBuildMode().isBuilding(player)) {
            plugin.getBuildMode().toggle(player);
        }
        plugin.getReplays().leave(player);
        gamePlayer.getStorage().store();
        gamePlayer.getStorage().cleanPlayer();
        gamePlayer.setGame(this);
        gamePlayer.setSpectator(spectator);
        members.add(gamePlayer);
        plugin.getEssentials().joinGame(player, spectator);
    }

    /**
     * Turns a game member into a spectator and teleports them to the given location or the arena center.
     */
    protected void makeSpectator(GamePlayer gamePlayer, @Nullable Location location) {
        Player player = gamePlayer.getPlayer();
        gamePlayer.setSpectator(true);
        gamePlayer.getStorage().cleanPlayer();
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(location != null ? location : safe(arena.getCenter(getWorld())));
        player.sendMessage(prefixed(LangText.SPECTATING));
        if (plugin.getSponsor().isUsed(this)) {
            player.sendMessage(prefixed(LangText.SPONSOR_HINT));
        }
        if (plugin.getBetting().isUsed(this) && state == GameState.RUNNING) {
            player.sendMessage(prefixed(LangText.BET_HINT));
        }
        plugin.updateVisibility();
    }

    public void leave(GamePlayer gamePlayer, LeaveReason reason) {
        // Leaving twice, or leaving a game one never joined, does nothing.
        if (!members.contains(gamePlayer)) {
            return;
        }
        Player player = gamePlayer.getPlayer();
        // Only players trigger the mode's leave handling; spectators leaving do not affect the
        // match.
        if (!gamePlayer.isSpectator()) {
            onLeave(gamePlayer, reason);
        }
        members.remove(gamePlayer);
        gamePlayer.setGame(null);
        gamePlayer.setSpectator(false);
        player.closeInventory();
        gamePlayer.getStorage().restore();
        plugin.getSidebar().remove(player);
        plugin.getTabSupport().release(player);
        plugin.getEssentials().leaveGame(player);
        // Teleports only players still standing in the arena world or its lobby copy, so a player
        // who already moved elsewhere is not pulled to the main spawn.
        if (hasWorld(player.getWorld())) {
            player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
        }
        plugin.updateVisibility();
        if (reason == LeaveReason.COMMAND) {
            player.sendMessage(prefixed(LangText.GAME_LEFT_SELF, arena.getDisplayName()));
        }
        if (reason == LeaveReason.COMMAND || reason == LeaveReason.STOP) {
            plugin.getNetworkManager().sendToLobby(player);
        }
        // Skipped during stop(), where `stopped` is already set, so tearing down does not re-run
        // lobby logic for each leaving member.
        if (!stopped && state == GameState.LOBBY) {
            onLobbyChange();
        }
    }

    /**
     * Removes the player and sends them away to a network destination.
     */
    public void kick(GamePlayer gamePlayer, Component message) {
        leave(gamePlayer, LeaveReason.KICKED);
        plugin.getNetworkManager().sendAway(gamePlayer.getPlayer(), message);
    }

    protected abstract void onLeave(GamePlayer gamePlayer, LeaveReason reason);

    protected void onLobbyJoin(GamePlayer gamePlayer) {
        onLobbyChange();
    }

    protected void onLobbyChange() {
    }

    protected abstract void onJoinRunning(GamePlayer gamePlayer);

    /**
     * Lifts a location that lies at or below the highest block onto the top of it; returns the location unchanged
     * otherwise or when the lookup fails.
     */
    protected static Location safe(Location location) {
        try {
            // Only a location at or below the highest block is lifted, and it is centred on the
            // block. A location in open air above the terrain stays as given. Any runtime failure
            // of the lookup returns the input unchanged.
            int y = location.getWorld().getHighestBlockYAt(location);
            if (location.getY() <= y) {
                return new Location(location.getWorld(), location.getBlockX() + 0.5, y + 1,
                        location.getBlockZ() + 0.5, location.getYaw(), location.getPitch());
            }
        } catch (RuntimeException ignored) {
        }
        return location;
    }

    /**
     * The waiting-room spawn of this game — a configured location of the game world, or the lobby world's spawn.
     */
    public Location getLobby() {
        Location lobby = arena.getLobby(getWorld());
        if (lobby != null) {
            return lobby;
        }
        World world = loadLobbyWorld();
        return world != null ? plugin.getArenaManager().getLobby().getSpawn(world) : safe(arena.getCenter(getWorld()));
    }

    /**
     * Loads this game's copy of the lobby world, null if none is needed or loading fails.
     */
    @Nullable
    private World loadLobbyWorld() {
        // A loaded copy is reused. An unloaded but created copy (for example after reloadLobby's
        // preparation) is loaded rather than replaced.
        if (lobbyWorld != null && lobbyWorld.getWorld() != null) {
            return lobbyWorld.getWorld();
        }
        if (!needsLobbyWorld()) {
            return null;
        }
        GameWorld copy = lobbyWorld != null ? lobbyWorld : createLobbyCopy();
        lobbyWorld = copy;
        try {
            World world = copy.load();
            Lobby.setup(world);
            return world;
        } catch (RuntimeException ex) {
            // Dropping the copy on failure lets the next getLobby() try to load it again from
            // scratch.
            lobbyWorld = null;
            Debug.warn("Couldn't load the lobby world for the game of arena '" + arena.getName() + "'", ex);
            return null;
        }
    }

    /**
     * Whether this game needs its own lobby world.
     */
    private boolean needsLobbyWorld() {
        return !stopped && state == GameState.LOBBY && arena.usesLobbyWorld();
    }

    private GameWorld createLobbyCopy() {
        String name = gameWorld.getWorldName();
        // The lobby copy is named after the part of the game world name after the first
        // underscore. A name without an underscore is used whole, since indexOf returns -1.
        return plugin.getArenaManager().getLobby().createWorld(name.substring(name.indexOf('_') + 1));
    }

    /**
     * Replaces the lobby world by a freshly prepared copy, unless players are still in it.
     */
    public void reloadLobby() {
        World world = lobbyWorld == null ? null : lobbyWorld.getWorld();
        // A lobby with players in it is never replaced, so nobody is pulled out of a waiting room
        // mid-wait.
        if (world != null && !world.getPlayers().isEmpty()) {
            return;
        }
        closeLobby();
        if (!needsLobbyWorld()) {
            return;
        }
        GameWorld copy = createLobbyCopy();
        lobbyWorld = copy;
        // The copy is prepared asynchronously. Its completion is handed back to the server thread
        // because world loading and the game state must only be touched there.
        copy.prepare().whenComplete((done, failure) -> FileJobs.onServerThread(() -> {
            // Another reload or a close may have replaced the copy while it was prepared, or it
            // may already be loaded. In either case this late result is dropped.
            if (lobbyWorld != copy || copy.getWorld() != null) {
                return;
            }
            if (failure != null) {
                lobbyWorld = null;
                Debug.warn("Couldn't copy the lobby world for the game of arena '" + arena.getName() + "'",
                        failure);
            } else {
                loadLobbyWorld();
            }
        }));
    }

    /**
     * Tears down the lobby world, sending players out of it first.
     */
    private void closeLobby() {
        // Players are teleported out first because a world with players in it cannot be unloaded.
        if (lobbyWorld == null) {
            return;
        }
        World world = lobbyWorld.getWorld();
        if (world != null) {
            Location spawn = Bukkit.getWorlds().getFirst().getSpawnLocation();
            for (Player player : world.getPlayers()) {
                player.teleport(spawn);
            }
        }
        if (!lobbyWorld.unload()) {
            Debug.warn("The lobby world of the game of arena '" + arena.getName() + "' stays loaded");
        }
        lobbyWorld = null;
    }

    /**
     * Brings the player to the lobby: cleaned, with the lobby items.
     */
    protected void sendToLobby(Player player) {
        plugin.getUser(player).getStorage().cleanPlayer();
        player.setGameMode(GameMode.ADVENTURE);
        player.teleport(getLobby());
        giveLobbyItems(player);
    }

    /**
     * Gives the waiting players the team, kit, start and leave items.
     */
    protected void giveLobbyItems(Player player) {
        if (arena.getTeamSize() > 1) {
            player.getInventory().setItem(0,
                    Items.create(Material.WHITE_BANNER, I.i18n(LangText.ITEM_TEAMS), I.itemLines(LangText.ITEM_TEAMS_LORE), "teams"));
        }
        if (plugin.getKits().isUsed(this)) {
            player.getInventory().setItem(4,
                    Items.create(Material.CHEST, I.i18n(LangText.ITEM_KITS), I.itemLines(LangText.ITEM_KITS_LORE), "kits"));
        }
        if (player.hasPermission(START_PERMISSION) || player.hasPermission("sg.admin")) {
            player.getInventory().setItem(6,
                    Items.create(Material.LIME_DYE, I.i18n(LangText.ITEM_START), I.itemLines(LangText.ITEM_START_LORE), "start"));
        }
        player.getInventory().setItem(8,
                Items.create(Material.RED_BED, I.i18n(LangText.ITEM_LEAVE), I.itemLines(LangText.ITEM_LEAVE_LORE), "leave"));
    }

    /**
     * Hands every member, participant and team over to another game's lobby, keeping the countdown.
     */
    void moveLobby(Game next) {
        // Participants and teams are copied to the next game before they are cleared here, so no
        // member is left without a participant record in between.
        next.participants.putAll(participants);
        for (GameTeam team : teams.getTeams()) {
            // A team whose name already exists in the next game cannot be created; its members
            // then stay without a team there.
            GameTeam copy = next.teams.create(team.getName(), team.getColor());
            if (copy == null) {
                continue;
            }
            team.getMembers().forEach(member -> next.teams.addMember(copy, member));
        }
        participants.clear();
        teams.clear();
        for (GamePlayer member : members) {
            // CopyOnWriteArrayList iterates over a snapshot, so removing the current member inside
            // the loop is allowed and every member is visited.
            members.remove(member);
            next.members.add(member);
            member.setGame(next);
            member.getPlayer().closeInventory();
            next.sendToLobby(member.getPlayer());
        }
        // The next game continues the countdown from the same second, and this game's countdown is
        // switched off.
        next.setCountdown(countdown);
        countdown = -1;
        plugin.updateVisibility();
    }

    /**
     * Whether team selection is active — team games, still in the lobby.
     */
    public boolean canChooseTeams() {
        return state == GameState.LOBBY && arena.getTeamSize() > 1;
    }

    /**
     * Whether the team still has a free slot.
     */
    public boolean hasRoom(GameTeam team) {
        return team.getMembers().size() < arena.getTeamSize();
    }

    /**
     * Moves the participant into the team, leaving the previous one (which might empty it).
     */
    public void joinTeam(UUID player, GameTeam team) {
        GameTeam old = teams.getTeam(player);
        teams.addMember(team, player);
        // The old team's backpack is only deleted when the old team differs from the new one and
        // is now empty.
        if (old != null && old != team && old.getMembers().isEmpty()) {
            plugin.getBackpack().delete(this, old);
        }
        broadcast(LangText.TEAM_JOINED, getName(player), team.getDisplayName());
        teamsChanged();
    }

    /**
     * Removes the participant from their team, returning it — deletes the backpack of an emptied team.
     */
    @Nullable
    public GameTeam leaveTeam(UUID player) {
        GameTeam team = teams.removeMember(player);
        if (team == null) {
            return null;
        }
        // An emptied team has no members left, so the notice loop below then sends nothing.
        if (team.getMembers().isEmpty()) {
            plugin.getBackpack().delete(this, team);
        }
        for (UUID member : team.getMembers()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                online.sendMessage(prefixed(LangText.TEAM_MEMBER_LEFT, getName(player)));
            }
        }
        teamsChanged();
        return team;
    }

    public void deleteTeam(GameTeam team) {
        teams.delete(team);
        plugin.getBackpack().delete(this, team);
        teamsChanged();
    }

    private boolean checkTeamChoice(Player player) {
        if (!canChooseTeams()) {
            player.sendMessage(prefixed(arena.getTeamSize() > 1 ? LangText.TEAMS_LOCKED : LangText.TEAMS_SOLO));
            return false;
        }
        if (!participants.containsKey(player.getUniqueId())) {
            player.sendMessage(prefixed(LangText.NOT_PLAYING));
            return false;
        }
        return true;
    }

    public void chooseTeam(Player player, GameTeam team) {
        if (!checkTeamChoice(player)) {
            return;
        }
        if (team.isMember(player.getUniqueId())) {
            player.sendMessage(prefixed(LangText.ALREADY_IN_TEAM));
        } else if (!hasRoom(team)) {
            player.sendMessage(prefixed(LangText.TEAM_FULL));
        } else {
            joinTeam(player.getUniqueId(), team);
        }
    }

    public void createTeam(Player player, String name, @Nullable NamedTextColor color) {
        if (!checkTeamChoice(player)) {
            return;
        }
        if (!player.hasPermission("sg.admin")
                && !plugin.getFileManager().getConfigFile().getBoolean("teams.players-can-create")) {
            player.sendMessage(prefixed(LangText.TEAM_CREATE_DISABLED));
            return;
        }
        if (!Teams.NAME.matcher(name).matches()) {
            player.sendMessage(prefixed(LangText.TEAM_NAME_INVALID));
            return;
        }
        GameTeam team = teams.create(name, color);
        if (team == null) {
            player.sendMessage(prefixed(LangText.TEAM_EXISTS, name));
            return;
        }
        broadcast(LangText.TEAM_CREATED, player.getName(), team.getDisplayName(), team.getName());
        plugin.getUsageStats().used(UsageStats.Feature.TEAM_CREATED);
        joinTeam(player.getUniqueId(), team);
    }

    public void quitTeam(Player player) {
        if (!checkTeamChoice(player)) {
            return;
        }
        GameTeam team = leaveTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(prefixed(LangText.NOT_IN_TEAM));
        } else {
            player.sendMessage(prefixed(LangText.TEAM_LEFT, team.getDisplayName()));
        }
    }

    /**
     * Whether the user may be added to a team of this game.
     */
    protected boolean canRegister(UUID uuid) {
        return participants.containsKey(uuid);
    }

    /**
     * Adds the user to a team while the game is in its lobby.
     */
    public boolean addToTeam(UUID uuid, String name, GameTeam team) {
        if (state == GameState.LOBBY && canRegister(uuid)) {
            participate(uuid, name);
            joinTeam(uuid, team);
            return true;
        }
        return false;
    }

    /**
     * Creates a team on behalf of someone, returning null when it couldn't be created.
     */
    @Nullable
    public GameTeam createTeam(String name, @Nullable NamedTextColor color) {
        GameTeam team = teams.create(name, color);
        if (team != null) {
            teamsChanged();
        }
        return team;
    }

    protected void teamsChanged() {
    }

    /**
     * Why the game cannot start, null if it can.
     */
    @Nullable
    public Component checkStart(boolean force) {
        if (stopped || state != GameState.LOBBY) {
            return I.i18n(LangText.GAME_ALREADY_STARTED);
        }
        int players = participants.size();
        // Even a forced start needs at least one participant; only the arena minimum is waived by
        // `force`.
        if (players < 1 || (!force && players < arena.getMinPlayers())) {
            return I.i18n(LangText.NOT_ENOUGH_PLAYERS, players, arena.getMinPlayers());
        }
        return null;
    }

    /**
     * Starts the game: reaps the extra lobby players, distributes them over teams and spawns and starts the countdown.
     */
    public void start() {
        countdown = -1;

        // Reaped players lose their participant record and team, and any of them still a member is
        // moved out of play (spectator or kicked).
        for (Participant out : plugin.getReaping().reap(this)) {
            removeParticipant(out.getUuid());
            members.stream()
                    .filter(member -> member.getPlayer().getUniqueId().equals(out.getUuid()))
                    .findFirst()
                    .ifPresent(member -> outOfPlay(member, null));
        }

        fillTeams();
        assignSpawns();
        setState(GameState.STARTING);
        for (GamePlayer member : getPlayers()) {
            Participant participant = participants.get(member.getPlayer().getUniqueId());
            if (participant == null) {
                continue;
            }
            placeOnSpawn(member.getPlayer(), participant);
            participant.setPlatformWarnings(0);
            // 60 ticks is about three seconds at the normal 20 ticks per second.
            participant.setPlatformSafeUntil(Bukkit.getCurrentTick() + PLATFORM_SAFE_AT_START);
        }
        removeMonsters();
        plugin.getTrainingScores().announce(this);
        onStart();

        // A countdown of 0 or less skips STARTING's wait and opens the match at once.
        int seconds = Math.max(0, settings().getInt("start-countdown"));
        if (seconds == 0) {
            begin();
        } else {
            setCountdown(seconds);
        }
    }

    protected void onStart() {
    }

    /**
     * Fills the predefined and tops up the party teams, assigning the remaining participants to new/free teams.
     */
    protected void fillTeams() {
        int size = arena.getTeamSize();

        /* party members of the same server team play together */
        java.util.Map<UUID, UUID> partyOf = new HashMap<>();
        // Parties only matter when teams have more than one slot; in solo games every participant
        // stays a group of their own.
        if (size > 1) {
            for (Participant participant : participants.values()) {
                org.bukkit.entity.Player player = participant.getPlayer();
                UUID party = player == null ? null : plugin.getPartySupport().getTeamParty(player);
                if (party != null) {
                    partyOf.put(participant.getUuid(), party);
                }
            }
        }

        /* parties play together when possible, largest groups first, then the loose players */
        java.util.Map<Object, List<Participant>> groups = new LinkedHashMap<>();
        for (Participant participant : participants.values()) {
            if (teams.getTeam(participant.getUuid()) != null) {
                // Participants who already picked or were put in a team keep it and are left out
                // of the automatic distribution.
                continue;    /* predefined and kept teams */
            }
            UUID party = partyOf.get(participant.getUuid());
            // Loose players are keyed by their own Participant object, so each forms a group of
            // one. Party members share the party UUID as key and land in one list.
            groups.computeIfAbsent(party != null ? party : participant, key -> new ArrayList<>()).add(participant);
        }
        List<List<Participant>> ordered = new ArrayList<>(groups.values());
        // Booleans sort false before true, so groups whose first member has a party come first.
        // Within each kind, larger groups come first, which lets big parties claim empty teams
        // before loose players fill them.
        ordered.sort(Comparator.<List<Participant>, Boolean>comparing(
                group -> !partyOf.containsKey(group.getFirst().getUuid())).thenComparing(
                Comparator.<List<Participant>>comparingInt(List::size).reversed()));

        for (List<Participant> group : ordered) {
            // The group's party may already have a member in a team with room, for example one who
            // chose a team in the lobby. The group tries to join that team first.
            GameTeam team = chosenTeam(partyOf.get(group.getFirst().getUuid()), partyOf);
            for (int i = 0; i < group.size(); i++) {
                Participant participant = group.get(i);
                if (team == null || !hasRoom(team)) {
                    // Passes the number of group members still to place, so teamFor looks for a
                    // team that can hold the rest of the group together. For example, with 3 left
                    // in the group and team size 4, a team needs 3 free slots.
                    team = teamFor(participant, group.size() - i);
                }
                // A null team means no team could be found or created; the participant then stays
                // without a team.
                if (team != null) {
                    teams.addMember(team, participant.getUuid());
                }
            }
        }
        teamsChanged();
    }

    /**
     * A team with room that a member of the same party is already in.
     */
    @Nullable
    private GameTeam chosenTeam(@Nullable UUID party, java.util.Map<UUID, UUID> partyOf) {
        if (party == null) {
            return null;
        }
        for (java.util.Map.Entry<UUID, UUID> entry : partyOf.entrySet()) {
            GameTeam team = entry.getValue().equals(party) ? teams.getTeam(entry.getKey()) : null;
            if (team != null && hasRoom(team)) {
                return team;
            }
        }
        return null;
    }

    /**
     * The next team for the participant — in team games the emptiest one with room for the rest of the group, else a
     * fresh one, else the emptiest one with room.
     */
    @Nullable
    private GameTeam teamFor(Participant participant, int players) {
        int size = arena.getTeamSize();
        if (size > 1) {
            GameTeam team = teams.getTeams().stream()
                    .filter(other -> size - other.getMembers().size() >= Math.min(players, size))
                    .min(Comparator.comparingInt(other -> other.getMembers().size())).orElse(null);
            if (team != null) {
                return team;
            }
        }
        NamedTextColor color = teams.nextColor();
        /* solo games name the team after the player when that name is valid and still free */
        String name = size == 1 && Teams.NAME.matcher(participant.getName()).matches()
                && teams.get(participant.getName()) == null
                ? participant.getName() : teams.nextName(color);
        GameTeam team = teams.create(name, color);
        // When creating a team fails in team games, the emptiest team with any room is used, even
        // if it splits the group. In solo games the null is returned as is.
        if (team == null && size != 1) {
            return teams.getTeams().stream().filter(this::hasRoom)
                    .min(Comparator.comparingInt(other -> other.getMembers().size())).orElse(null);
        }
        return team;
    }

    /**
     * The configured spawns of the arena, or points on a circle around the center.
     */
    protected List<Location> resolveSpawns(int count) {
        World world = getWorld();
        List<Location> arenaSpawns = arena.getSpawns(world);
        Location center = arena.getCenter(world);
        if (!arenaSpawns.isEmpty()) {
            for (Location spawn : arenaSpawns) {
                onTop(spawn);
                lookAt(spawn, center);
            }
            // Configured spawns are adjusted in place (lifted and turned) and returned as they
            // are. Their number is whatever the arena holds, not `count`.
            return arenaSpawns;
        }
        // The circle radius comes from `spawn-circle-radius`, default 15, and is never below 2
        // blocks.
        double radius = Math.max(2, settings().getDouble("spawn-circle-radius", 15));
        List<Location> circle = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            // Spawns are spread evenly by angle. For example, with count 4 they lie at 0°, 90°,
            // 180° and 270°, 15 blocks from the centre at the default radius. A count of 0 or less
            // still yields one spawn.
            double angle = Math.PI * 2 * i / Math.max(1, count);
            Location location = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // start at the bottom so safe() lifts the spawn onto the highest block
            location.setY(world.getMinHeight());
            Location spawn = safe(location);
            lookAt(spawn, center);
            circle.add(spawn);
        }
        return circle;
    }

    /**
     * Lifts the location onto the top of the solid block it is in.
     */
    private static void onTop(Location location) {
        try {
            Block block = location.getBlock();
            if (block.isPassable()) {
                // A passable block such as air or grass keeps the configured height; only a solid
                // block lifts the spawn onto its collision box top.
                return;
            }
            double top = block.getBoundingBox().getMaxY();
            if (top > location.getY()) {
                location.setY(top);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Turns the spawn towards the center.
     */
    private static void lookAt(Location location, Location target) {
        Vector direction = target.toVector().subtract(location.toVector()).setY(0);
        // A squared horizontal distance of 0.25 means half a block. A spawn that close to the
        // centre, or on it, keeps its facing instead of turning towards a zero-length direction.
        if (direction.lengthSquared() > 0.25) {
            location.setDirection(direction);
        }
    }

    /**
     * Assigns every participant a spawn and resets their alive state — the spawns stay in the game for the start
     * platform check.
     */
    protected void assignSpawns() {
        spawns = resolveSpawns(participants.size());
        int spawn = 0;
        for (GameTeam team : teams.getTeams()) {
            for (UUID member : team.getMembers()) {
                Participant participant = participants.get(member);
                if (participant == null) {
                    continue;
                }
                // Indices are handed out team by team, so members of one team get consecutive
                // spawns. Participants without a team get no new index and keep their previous
                // value.
                participant.setSpawn(spawn++);
                participant.setStarted(false);
                participant.setAlive(true);
            }
        }
    }

    protected Location getSpawn(Participant participant) {
        // Spawns are resolved lazily when a spawn is needed before assignSpawns() ran.
        if (spawns.isEmpty()) {
            spawns = resolveSpawns(Math.max(1, participants.size()));
        }
        int index = Math.max(0, participant.getSpawn());
        // The index wraps around, so with 4 spawns and a participant at index 5 the spawn at index
        // 1 is used. When there are more participants than spawns, some share a platform.
        return spawns.get(index % spawns.size());
    }

    /**
     * Puts the player gear-free on their platform for the countdown.
     */
    protected void placeOnSpawn(Player player, Participant participant) {
        plugin.getUser(player).getStorage().cleanPlayer();
        player.setGameMode(GameMode.SURVIVAL);
        player.teleport(getSpawn(participant));
        participant.setStarted(true);
    }

    /**
     * Cleans up the world so no monster kills a player during the countdown.
     */
    private void removeMonsters() {
        World world = gameWorld.getWorld();
        if (world == null) {
            return;
        }
        for (LivingEntity entity : world.getLivingEntities()) {
            if (entity instanceof Enemy) {
                entity.remove();
            }
        }
    }

    /**
     * Whether the start platforms explode under players who leave them.
     */
    public boolean hasExplodingPlatforms() {
        return "explode".equalsIgnoreCase(settings().getString("start-platforms"));
    }

    /**
     * Checks a step off the start platform during the countdown: warns the player up to the configured number of
     * times, then the platform explodes under them. Returns whether the move should be cancelled.
     */
    public boolean checkPlatform(GamePlayer gamePlayer, Location to) {
        Player player = gamePlayer.getPlayer();
        Participant participant = participants.get(player.getUniqueId());
        // Only alive participants during STARTING are checked; spectators, members without a
        // participant and other states move freely.
        if (state != GameState.STARTING || participant == null || !participant.isAlive()) {
            return false;
        }
        Location spawn = getSpawn(participant);
        double x = to.getX() - spawn.getX();
        double z = to.getZ() - spawn.getZ();
        // The squared horizontal distance against 1.0 allows one block of movement in any
        // horizontal direction from the spawn centre; height is ignored.
        if (x * x + z * z <= 1.0) {
            return false;    /* still on the own platform */
        }
        /* protected for a short while after the start and after each warning */
        if (Bukkit.getCurrentTick() < participant.getPlatformSafeUntil()) {
            // Inside the protection window the move is cancelled without counting a warning, so a
            // player pushed off just after spawning or after a warning is simply held back.
            return true;
        }
        int warnings = Math.max(0, settings().getInt("start-platform-warnings"));
        // With `start-platform-warnings` 2, the first two steps off only warn (each followed by a
        // 40-tick grace period) and the third one explodes. A value of 0 or less explodes on the
        // first step.
        if (participant.getPlatformWarnings() < warnings) {
            participant.setPlatformWarnings(participant.getPlatformWarnings() + 1);
            participant.setPlatformSafeUntil(Bukkit.getCurrentTick() + PLATFORM_SAFE_AFTER_WARNING);
            player.sendMessage(prefixed(LangText.PLATFORM_WARNING,
                    participant.getPlatformWarnings(), warnings));
            player.showTitle(Title.title(I.i18n(LangText.PLATFORM_WARNING_TITLE), Component.empty()));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 0.5f);
            return true;
        }
        /* the platform explodes */
        participant.setAlive(false);
        // The same counter feeds both eliminate() and platform explosions, so elimination order
        // stays one sequence for placements and rating.
        participant.setOut(++eliminations);
        Location location = player.getLocation();
        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2, 1);
        try {
            // The explosion has power 0 and neither sets fire nor breaks blocks, so it is only the
            // effect; the elimination is done by hand above and below. Failures are swallowed so
            // the elimination still goes through.
            location.getWorld().createExplosion(location, 0f, false, false);
        } catch (RuntimeException ignored) {
        }
        broadcast(LangText.PLATFORM_EXPLODED, player.getName());
        outOfPlay(gamePlayer, location);
        // Returns false because the player has already been moved out of play; cancelling the move
        // is no longer needed.
        return false;
    }

    /**
     * Opens the gates: the match starts for real.
     */
    protected void begin() {
        countdown = -1;
        runningSeconds = 0;
        setState(GameState.RUNNING);
        /* the lobby copy isn't needed any more */
        closeLobby();
        for (GamePlayer member : members) {
            member.getPlayer().setLevel(0);
            member.getPlayer().setExp(0f);
        }
        plugin.getReplays().begin(this);
        World world = getWorld();
        int size = getStartBorderSize();
        if (size > 0) {
            WorldBorder border = world.getWorldBorder();
            border.setCenter(arena.getCenter(world));
            border.setSize(size);
            // Border damage comes from `world-border.damage`, default 0.2, and the buffer from
            // `world-border.buffer`, default 5; neither goes below 0.
            border.setDamageAmount(Math.max(0, settings().getDouble("world-border.damage", 0.2)));
            border.setDamageBuffer(Math.max(0, settings().getDouble("world-border.buffer", 5)));
            border.setWarningDistance(10);
        }
        /* count the game and remember each rating before the match */
        for (Participant participant : participants.values()) {
            plugin.getStats().add(participant.getUuid(), participant.getName(), getType(), Stat.GAMES);
            participant.setRating(plugin.getStats().getRating(participant.getUuid(), getType()));
        }
        plugin.getKits().give(this);
        showTitle(Title.title(I.i18n(LangText.GAME_STARTED_TITLE), I.i18n(getType().getDisplayName())),
                Sound.ENTITY_ENDER_DRAGON_GROWL);
        onBegin();
        plugin.getDiscord().post(Discord.Event.START, this,
                I.plain(LangText.DISCORD_GAME_STARTED, I.i18n(getType().getDisplayName()),
                        arena.getDisplayName(), participants.size(),
                        String.join(", ", participants.values().stream().map(Participant::getName).sorted().toList())));
    }

    /**
     * The current border size, 0 when there is none.
     */
    public int getBorderSize() {
        World world = gameWorld.getWorld();
        // In the lobby the game world border has not been set up by begin(), so 0 is reported
        // regardless of the world's value.
        if (world == null || state == GameState.LOBBY) {
            return 0;
        }
        double size = world.getWorldBorder().getSize();
        /* the huge vanilla default reads as no border at all */
        return size >= 1_000_000 ? 0 : (int) Math.round(size);
    }

    /**
     * The starting border of the match, scaled by the number of teams when configured.
     */
    public int getStartBorderSize() {
        int size = arena.getBorderSize();
        int perTeam = settings().getInt("world-border.per-team");
        // A non-positive arena border means no border; a non-positive per-team value means the
        // fixed arena size is used unscaled.
        if (size <= 0 || perTeam <= 0) {
            return size;
        }
        // Teams are counted by rounding up participants over the team size. For example, 7
        // participants with team size 2 give 4 teams. With `min-size` 50 and `per-team` 25 that is
        // 50 + 25·4 = 150, clamped into [1, arena border].
        int teams = (int) Math.ceil(participants.size() / (double) Math.max(1, arena.getTeamSize()));
        return (int) Math.clamp(
                Math.max(0, settings().getInt("world-border.min-size")) + perTeam * (long) teams, 1, size);
    }

    /**
     * Gives every alive player the tracker.
     */
    protected void giveTrackers() {
        for (GamePlayer member : getPlayers()) {
            Participant participant = participants.get(member.getPlayer().getUniqueId());
            if (participant != null && participant.isAlive()) {
                plugin.getTracker().give(this, member.getPlayer());
            }
        }
    }

    protected abstract void onBegin();

    public int getCountdown() {
        return countdown;
    }

    /**
     * Starts a countdown of the given seconds.
     */
    protected void setCountdown(int seconds) {
        countdown = seconds;
        if (seconds > 0) {
            countdownTick();
        }
    }

    /**
     * The per-second clock of the game: runs the countdown and the modules.
     */
    private void tick() {
        // After stop() the scheduler task is cancelled, but a tick that was already queued may
        // still arrive; this guard keeps it from touching a torn-down game.
        if (stopped) {
            return;
        }
        try {
            // The pre-decrement makes the last second fire in the same tick. With countdown 1 it
            // drops to 0, this branch is skipped, and the `countdown == 0` branch below runs at
            // once. So a countdown of 10 shows 10 when it is set (via setCountdown) and 9 down to
            // 1 on the ticks that follow, and acts on the tenth tick.
            if (countdown > 0 && --countdown > 0) {
                countdownTick();
            } else if (countdown == 0) {
                // Reset to -1 before acting so that start() or begin() can set a fresh countdown
                // without this tick consuming it.
                countdown = -1;
                if (state == GameState.LOBBY) {
                    // The lobby countdown forces the start: only the "at least one player" and
                    // "still in the lobby" rules apply here, not the arena minimum.
                    Component denial = checkStart(true);
                    if (denial == null) {
                        start();
                    }
                } else if (state == GameState.STARTING) {
                    begin();
                    // Returning skips the `runningSeconds` increment and the module ticks on the
                    // tick that opens the match, so runningSeconds is 0 for the first full second
                    // of RUNNING.
                    return;
                }
            }

            if (state == GameState.RUNNING) {
                runningSeconds++;
            }

            onTick();
            for (GameModule module : plugin.getModules()) {
                /* a module may end or stop the game */
                if (state != GameState.RUNNING || stopped) {
                    break;
                }
                if (module.isUsed(this)) {
                    module.tick(this);
                }
            }
        } catch (RuntimeException ex) {
            /* keep the ticker running when a mode or module fails */
            Telemetry.inGame(this, () -> Debug.warn("Error in the game of arena '" + arena.getName() + "'", ex));
        }
    }

    private void countdownTick() {
        boolean lobby = state == GameState.LOBBY;
        for (GamePlayer member : members) {
            member.getPlayer().setLevel(countdown);
        }

        // The level bar shows every second, but chat messages only go out at the listed marks.
        if (!COUNTDOWN_MESSAGES.contains(countdown)) {
            return;
        }

        if (lobby) {
            broadcast(countdown == 1 ? LangText.LOBBY_COUNTDOWN_ONE : LangText.LOBBY_COUNTDOWN, countdown);
        } else {
            broadcast(countdown == 1 ? LangText.START_COUNTDOWN_ONE : LangText.START_COUNTDOWN, countdown);
        }
        // Only the last five seconds also show a big title with a sound; the 900 ms stay time
        // makes each number fade just before the next one.
        if (countdown <= 5) {
            showTitle(Title.title(Component.text(countdown, NamedTextColor.YELLOW), Component.empty(),
                            Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ZERO)),
                    Sound.BLOCK_NOTE_BLOCK_PLING);
        }
    }

    protected void onTick() {
    }

    public void onDeath(GamePlayer gamePlayer, PlayerDeathEvent e) {
        Player player = gamePlayer.getPlayer();
        Participant participant = participants.get(player.getUniqueId());
        Player killer = player.getKiller();
        Participant killerParticipant = killer == null ? null : participants.get(killer.getUniqueId());
        e.deathMessage(null);

        // A kill is only announced when the killer also takes part and is not the victim; anything
        // else reads as a plain death.
        if (killerParticipant != null && killer != player) {
            broadcast(LangText.PLAYER_KILLED, player.getName(), killer.getName());
            plugin.getInventoryView().onKill(this, player, killer);
        } else {
            broadcast(LangText.PLAYER_DIED, player.getName());
        }
        if (participant != null) {
            // A self-kill is passed on without a killer so it counts no kill or reward.
            eliminate(participant, killerParticipant == participant ? null : killerParticipant);
        }
    }

    /**
     * Moves the dead player out of play.
     */
    public void afterRespawn(GamePlayer gamePlayer, @Nullable Location deathLocation) {
        if (gamePlayer.getGame() != this) {
            return;
        }
        outOfPlay(gamePlayer, deathLocation);
    }

    /**
     * Takes the player out of play: spectator mode or leaving.
     */
    protected void outOfPlay(GamePlayer gamePlayer, @Nullable Location location) {
        // Without spectator mode, or after stop(), eliminated players are kicked instead.
        if (settings().getBoolean("spectators") && !stopped) {
            makeSpectator(gamePlayer, location);
        } else {
            kick(gamePlayer, prefixed(LangText.KICK_ELIMINATED));
        }
    }

    /**
     * Eliminates a participant: counts the kill, announces the team, notifies modules and checks for the winner.
     */
    public void eliminate(Participant participant, @Nullable Participant killer) {
        // Guards against eliminating twice, for example by death after an explosion, and against
        // eliminations outside the running match.
        if (state != GameState.RUNNING || !participant.isAlive()) {
            return;
        }
        participant.setAlive(false);
        participant.setOut(++eliminations);
        plugin.getTelemetry().eliminated(this);

        plugin.getStats().add(participant.getUuid(), participant.getName(), getType(), Stat.DEATHS);
        if (killer != null && killer != participant) {
            killer.addKill();
            plugin.getStats().add(killer.getUuid(), killer.getName(), getType(), Stat.KILLS);
            plugin.getAchievements().onKill(this, killer);
            Rewards.give(plugin, this, killer.getUuid(), killer.getName(), EconomySupport.Reward.KILL);
            plugin.getCosmetics().onKill(this, killer.getUuid(), participant.getUuid());
        }

        plugin.getBounty().onEliminated(this, participant, killer);
        plugin.getFallen().onEliminated(this, participant);
        plugin.getAlliances().onEliminated(this, participant);

        GameTeam team = teams.getTeam(participant.getUuid());
        LangText message;
        Object[] arguments;
        // Solo games, or players without a team, get the solo message with the number still alive.
        if (arena.getTeamSize() == 1 || team == null) {
            message = LangText.PLAYER_ELIMINATED_SOLO;
            arguments = new Object[]{participant.getName(), getAlive().size()};
        } else {
            // A team member's fall is a team elimination only when no teammate is left alive.
            long teammates = getAlive().stream().filter(p -> team.isMember(p.getUuid())).count();
            if (teammates > 0) {
                message = LangText.PLAYER_ELIMINATED;
                arguments = new Object[]{participant.getName(), team.getDisplayName(), teammates};
            } else {
                message = LangText.TEAM_ELIMINATED;
                arguments = new Object[]{team.getDisplayName(), getAliveTeams().size()};
            }
        }
        broadcast(message, arguments);
        String text = I.plain(message, arguments);
        plugin.getDiscord().post(Discord.Event.ELIMINATION, this,
                killer != null && killer != participant
                        ? I.plain(LangText.DISCORD_KILLED_BY, text, killer.getName()) : text);

        onEliminated(participant);
        checkWinner();
    }

    protected void onEliminated(Participant participant) {
    }

    /**
     * Brings a participant back into play.
     */
    public void revive(Participant participant) {
        participant.setAlive(true);
        // Out 0 marks the participant as not eliminated; the elimination counter itself is not
        // rewound.
        participant.setOut(0);
        onRevive(participant);
    }

    protected void onRevive(Participant participant) {
    }

    /**
     * Ends the game when only one team/player is still alive.
     */
    protected void checkWinner() {
        if (state != GameState.RUNNING) {
            return;
        }
        List<GameTeam> alive = getAliveTeams();
        // One team left wins. No team left, for example when the last two fall together, is a draw
        // with a null winner.
        if (alive.size() <= 1) {
            end(alive.isEmpty() ? null : alive.getFirst());
        }
    }

    /**
     * Ends the game: announces the winner, grants rewards and runs the module end-hooks.
     */
    protected void end(@Nullable GameTeam winner) {
        // The countdown is cleared so no pending tick starts or begins anything after the end.
        countdown = -1;
        plugin.getUsageStats().gamePlayed(this, winner == null);
        setState(GameState.ENDED);
        this.winner = winner == null ? null : winner.getName();

        Title title;
        if (winner == null) {
            broadcast(LangText.GAME_DRAW);
            plugin.getDiscord().post(Discord.Event.WIN, this, I.plain(LangText.GAME_DRAW));
            title = Title.title(I.i18n(LangText.GAME_DRAW_TITLE), Component.empty());
        } else {
            for (UUID member : winner.getMembers()) {
                plugin.getStats().add(member, getName(member), getType(), Stat.WINS);
            }
            plugin.getAchievements().onWin(this, winner);
            String names = String.join(", ", winner.getMembers().stream().map(this::getName).toList());
            /* the winners with their kills */
            String kills = String.join(", ", winner.getMembers().stream().map(participants::get)
                    .filter(Objects::nonNull)
                    .map(member -> member.getName() + " (" + member.getKills() + ")")
                    .toList());
            if (arena.getTeamSize() == 1) {
                broadcast(LangText.GAME_WON_SOLO, names, arena.getDisplayName());
                plugin.getDiscord().post(Discord.Event.WIN, this, I.plain(LangText.DISCORD_GAME_WON,
                        I.plain(LangText.GAME_WON_SOLO, names, arena.getDisplayName()), kills));
                title = Title.title(I.i18n(LangText.GAME_WON_TITLE, Component.text(names, winner.getColor())),
                        Component.empty());
            } else {
                broadcast(LangText.GAME_WON, winner.getDisplayName(), names, arena.getDisplayName());
                plugin.getDiscord().post(Discord.Event.WIN, this, I.plain(LangText.DISCORD_GAME_WON,
                        I.plain(LangText.GAME_WON, winner.getDisplayName(), names, arena.getDisplayName()), kills));
                title = Title.title(I.i18n(LangText.GAME_WON_TITLE, winner.getDisplayName()),
                        Component.text(names));
            }
        }
        showTitle(title, Sound.UI_TOAST_CHALLENGE_COMPLETE);

        if (winner != null) {
            for (UUID member : winner.getMembers()) {
                Rewards.give(plugin, this, member, getName(member), EconomySupport.Reward.WIN);
            }
            List<Player> inGame = getPlayers().stream().map(GamePlayer::getPlayer)
                    .filter(player -> winner.isMember(player.getUniqueId())).toList();
            plugin.getInventoryView().onEnd(this, inGame);
            Rewards.fireworks(plugin, this, inGame, winner.getColor());
            plugin.getCosmetics().onWin(this, inGame);
        }
        // Every participant gets the game reward, winners included, on top of the win reward
        // above.
        for (Participant participant : participants.values()) {
            Rewards.give(plugin, this, participant.getUuid(), participant.getName(), EconomySupport.Reward.GAME);
        }
        rate(winner);

        // Bounties are refunded and bets settled only after the winner is known and rewards are
        // paid.
        plugin.getBounty().refundAll(this);
        plugin.getBetting().settle(this, winner);
        alliances.clear();
        allyRequests.clear();
        onEnd();
    }

    /**
     * Changes the ratings of a rated game by the final placements and tells the online players their new rating.
     */
    private void rate(@Nullable GameTeam winner) {
        // Rating needs at least two participants to compare placements; unrated modes are skipped
        // as well.
        if (!plugin.getStats().isRated(getType()) || participants.size() < 2) {
            return;
        }
        java.util.Map<UUID, Integer> scores = new java.util.HashMap<>();
        java.util.Map<UUID, Integer> ratings = new java.util.HashMap<>();
        for (Participant participant : participants.values()) {
            GameTeam team = teams.getTeam(participant.getUuid());
            int score;
            if (team == null) {
                // Placement score: alive counts as best (Integer.MAX_VALUE); otherwise the
                // elimination order, so later elimination means a higher score.
                score = participant.isAlive() ? Integer.MAX_VALUE : participant.getOut();
            } else if (team == winner) {
                score = Integer.MAX_VALUE;
            } else {
                // Team members share the team's score: the best of its members, so a team ranks by
                // its last survivor. A team with none of its members among the participants scores
                // 0.
                score = team.getMembers().stream().map(participants::get).filter(java.util.Objects::nonNull)
                        .mapToInt(member -> member.isAlive() ? Integer.MAX_VALUE : member.getOut()).max().orElse(0);
            }
            scores.put(participant.getUuid(), score);
            ratings.put(participant.getUuid(),
                    participant.getRating() > 0 ? participant.getRating()
                            : plugin.getStats().getRating(participant.getUuid(), getType()));
        }
        // The k-factor comes from `stats.rating.k-factor`, default 32, and is never below 1.
        double factor = Math.max(1, plugin.getFileManager().getConfigFile().getData()
                .getDouble("stats.rating.k-factor", 32));
        Rating.changes(scores, ratings, factor).forEach((uuid, change) -> {
            // Every UUID here came from the participants map when scores were built, so the lookup
            // finds the participant as long as the map was not changed meanwhile.
            Participant participant = participants.get(uuid);
            plugin.getStats().add(uuid, participant.getName(), getType(), Stat.RATING, change);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(prefixed(LangText.RATING_CHANGED,
                        ratings.get(uuid) + change, Component.text((change >= 0 ? "+" : "") + change,
                                change >= 0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
            }
        });
    }

    protected abstract void onEnd();

    @Nullable
    public String getWinner() {
        return winner;
    }

    protected void setWinner(@Nullable String winner) {
        this.winner = winner;
    }

    /**
     * Tears the game down — removes all players and unloads the world.
     */
    void stop() {
        if (stopped) {
            return;
        }
        // Set before anything else so the ticker, leave() and outOfPlay() all see the game as
        // stopped during the teardown.
        stopped = true;
        // The ticker is cancelled first so no countdown or module tick runs while members leave.
        ticker.cancel();
        plugin.getReplays().stop(this);
        for (GameModule module : plugin.getModules()) {
            module.stop(this);
        }
        // Module data is dropped after each module's stop hook had its chance to read it.
        moduleData.clear();

        /* batch the visibility updates of all leaving players */
        plugin.batchVisibility(() -> {
            for (GamePlayer member : members) {
                leave(member, LeaveReason.STOP);
            }
        });
        plugin.getBackpack().closeAll(this);
        onStop();

        World world = gameWorld.getWorld();
        if (world != null) {
            Location spawn = Bukkit.getWorlds().getFirst().getSpawnLocation();
            for (Player player : world.getPlayers()) {
                player.teleport(spawn);
            }
        }
        closeLobby();
        // The game world is unloaded only after everyone left and the remaining players were
        // teleported to the main spawn.
        if (!gameWorld.unload()) {
            Debug.warn("The world of the game of arena '" + arena.getName() + "' stays loaded");
        }
    }

    protected void onStop() {
    }

    public enum LeaveReason {
        COMMAND,
        QUIT,
        KICKED,
        STOP
    }
}
