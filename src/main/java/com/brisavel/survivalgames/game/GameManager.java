/*
 * Keeps at most one game per arena, keyed by the arena name in lower case, and takes games through
 * creation, restart, stop and removal. Worlds can be prepared ahead in a separate map and are
 * handed to new games through takeWorld. createGameLater waits for that preparation and then
 * builds the game in a handler passed to FileJobs.onServerThread, rejecting arenas that changed
 * meanwhile. A name-sorted list of the games is cached and reset whenever createGame or removeGame
 * runs. join routes a player and eligible party followers to a chosen or automatically found game,
 * or to spectating.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.integrations.VanishSupport;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class GameManager {

    private final SurvivalGames plugin;

    /**
     * Live games keyed by key(arena); the key has one entry, so at most one game per arena name
     * regardless of case.
     */
    private final Map<String, Game> games = new ConcurrentHashMap<>();
    /**
     * Cached result of getGames; null means stale, and it is rebuilt on the next getGames call.
     */
    private volatile @Nullable List<Game> sorted;

    /**
     * Worlds prepared before their game exists, under the same keys as games; takeWorld and
     * discardPrepared remove entries.
     */
    private final Map<String, GameWorld> prepared = new HashMap<>();
    /**
     * Keys of arenas whose createGameLater is still waiting; an entry is removed once preparation
     * completes, whether it succeeded or failed.
     */
    private final Set<String> creating = new HashSet<>();

    /**
     * Name of the arena passed to the last setLastPlayed call, or null if there was none.
     */
    private @Nullable String lastPlayed;

    public GameManager(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /**
     * Locale.ROOT keeps the key independent of the server's default locale, so "Arena" and "ARENA"
     * map to the same entry everywhere.
     */
    private static String key(Arena arena) {
        return arena.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * Does nothing on a lobby server. Arenas that already have a game are skipped, and unplayable
     * ones are logged with their missing setup; failures of the asynchronous creation are logged
     * instead of propagated.
     */
    public void createAutoGames() {
        if (plugin.getNetworkManager().isLobby()) return;
        for (Arena arena : plugin.getArenaManager().getArenas()) {
            // A varo arena whose save file exists gets its game back even when it has no auto
            // game.
            boolean savedVaro = arena.getType() == GameType.VARO && VaroGame.getFile(arena).isFile();
            if (!arena.hasAutoGame() && !savedVaro) continue;
            if (getGame(arena) != null) continue;
            if (!arena.isPlayable()) {
                Debug.warn("Couldn't create the game of arena '" + arena.getName() + "', "
                        + "its setup is missing: " + arena.getMissingSetup().stream().map(I::plain).toList());
                continue;
            }
            createGameLater(arena).exceptionally(ex -> {
                Debug.warn("Couldn't create the game of arena '" + arena.getName() + "'", ex);
                return null;
            });
        }
    }

    /**
     * The boolean argument is true only for varo, the same split takeWorld checks through isKept.
     * Other arenas get a suffix from nextInt(0x1000, 0x10000), i.e. 4096 to 65535, which is always
     * four hex digits: 4096 gives "arena_1000".
     */
    private static GameWorld newWorld(Arena arena) {
        if (arena.getType() == GameType.VARO) return arena.createWorld(arena.getName(), true);
        return arena.createWorld(arena.getName() + "_"
                + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0x10000)), false);
    }

    /** Hands over the world prepared for the arena, creating a new one when none fits. */
    GameWorld takeWorld(Arena arena) {
        // Removing the entry means a prepared world is handed to one game only.
        GameWorld world = prepared.remove(key(arena));
        // The arena type may have changed since preparation, so a world is reused only when its
        // kept flag still matches varo; a mismatched one is unloaded and replaced.
        if (world != null && world.isKept() == (arena.getType() == GameType.VARO)) return world;
        if (world != null) world.unload();
        return newWorld(arena);
    }

    /** Prepares the world of the arena, unless the arena is generated. */
    public CompletableFuture<Void> prepareWorld(Arena arena) {
        // Generated arenas need no preparation and get an already completed future. Otherwise an
        // existing prepared world is reused, so repeated calls share one world.
        if (arena.isGenerated()) return CompletableFuture.completedFuture(null);
        GameWorld world = this.prepared.computeIfAbsent(key(arena), key -> newWorld(arena));
        return world.prepare();
    }

    public void discardPrepared(Arena arena) {
        GameWorld world = this.prepared.remove(key(arena));
        if (world != null) world.unload();
    }

    public boolean isCreating(Arena arena) {
        return this.creating.contains(key(arena));
    }

    /** Creates the game of an arena once its world is prepared. */
    public CompletableFuture<Game> createGameLater(Arena arena) {
        // The returned future is separate from the preparation future, so every outcome below can
        // be mapped onto it.
        CompletableFuture<Game> result = new CompletableFuture<>();
        String key = key(arena);
        this.creating.add(key);
        // The handler runs after preparation finishes either way; failure holds the exception or
        // is null.
        prepareWorld(arena).whenComplete((done, failure) -> FileJobs.onServerThread(() -> {
            this.creating.remove(key);
            Game game = getGame(arena);
            // Checked before the failure, so a game created by another path in the meantime is
            // returned even if this preparation failed.
            if (game != null) {
                result.complete(game);
                return;
            }
            if (failure != null) {
                discardPrepared(arena);
                result.completeExceptionally(failure);
                return;
            }
            // The arena may have been replaced under its name or lost part of its setup while
            // waiting; the != check compares instances, so a reloaded arena object counts as
            // changed.
            if (this.plugin.getArenaManager().get(arena.getName()) != arena || !arena.isPlayable()) {
                discardPrepared(arena);
                result.completeExceptionally(new IllegalStateException("arena " + arena.getName() + " has changed"));
                return;
            }
            // Exceptions from createGame go into the future rather than escaping the handler.
            try {
                result.complete(createGame(arena));
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        }));
        return result;
    }

    public Game createGame(Arena arena) {
        // The switch covers all four types, so every arena type yields a game.
        Game game = switch (arena.getType()) {
            case SURVIVAL_GAMES -> new SurvivalGame(this.plugin, arena);
            case VARO -> new VaroGame(this.plugin, arena);
            case UHC -> new UhcGame(this.plugin, arena);
            case DUELS -> new DuelsGame(this.plugin, arena);
        };
        // Setting sorted to null forces getGames to rebuild its list including the new game.
        this.games.put(key(arena), game);
        this.sorted = null;
        game.reloadLobby();
        return game;
    }

    public @Nullable String getLastPlayed() {
        return this.lastPlayed;
    }

    void setLastPlayed(Arena arena) {
        this.lastPlayed = arena.getName();
    }

    /**
     * Sorts by arena name ignoring case and caches the unmodifiable result until the next
     * createGame or removeGame.
     */
    public List<Game> getGames() {
        List<Game> list = this.sorted;
        if (list == null) {
            list = this.games.values().stream()
                    .sorted(Comparator.comparing(game -> game.getArena().getName(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
            this.sorted = list;
        }
        return list;
    }

    public @Nullable Game getGame(Arena arena) {
        return this.games.get(key(arena));
    }

    /**
     * Linear scan over all games; returns null for a null world or when no game uses it.
     */
    public @Nullable Game getGame(@Nullable World world) {
        if (world == null) return null;
        for (Game game : this.games.values()) {
            if (world.equals(game.getGameWorld().getWorld())) return game;
        }
        return null;
    }

    public @Nullable Game getGame(Player player) {
        return this.plugin.getUser(player).getGame();
    }

    /**
     * Tries the online player's current game first, then the first game in name order listing the
     * UUID as a participant, which also covers offline players.
     */
    public @Nullable Game findGame(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        Game game = player == null ? null : getGame(player);
        if (game != null) return game;
        return getGames().stream().filter(other -> other.getParticipant(uuid) != null).findFirst().orElse(null);
    }

    public void removeGame(Game game) {
        // The two-argument remove only drops the entry if it still maps to this game, so a newer
        // game under the same key stays; stop is called either way.
        this.games.remove(key(game.getArena()), game);
        this.sorted = null;
        game.stop();
    }

    /** Stops a game, creating a fresh one for a playable round game arena when desired. */
    public void stopGame(Game game, boolean nextRound) {
        // Broadcast happens before removeGame stops the game.
        game.broadcast(LangText.GAME_STOPPED);
        removeGame(game);
        // A fresh game follows only when nextRound is set, the game is a RoundGame and its arena
        // is still playable.
        if (!nextRound || !(game instanceof RoundGame) || !game.getArena().isPlayable()) return;
        createGame(game.getArena());
    }

    /** Replaces a game with a fresh one and offers the "play again" prompt to its members. */
    public void restart(Game game) {
        // Members are captured before removeGame stops the game, so they can be prompted
        // afterwards.
        List<GamePlayer> members = game.getMembers();
        removeGame(game);
        Arena arena = game.getArena();
        // No new game if the arena was replaced under its name or is no longer playable.
        if (this.plugin.getArenaManager().get(arena.getName()) != arena || !arena.isPlayable()) return;
        Game next = createGame(arena);
        // game servers don't send the prompt
        if (this.plugin.getNetworkManager().isGameServer()) return;
        for (GamePlayer member : members) {
            Player player = member.getPlayer();
            // The prompt goes only to online members not already in another game, and only while
            // the new game is joinable.
            if (player.isOnline() && member.getGame() == null && next.isJoinable()) {
                player.sendMessage(I.prefixed(player, LangText.PLAY_AGAIN, arena.getName()));
            }
        }
    }

    /** Moves a survival games lobby to another arena, the old arena gets a fresh game if it has an auto game. */
    @Nullable Game moveLobby(SurvivalGame game, Arena arena) {
        // Returns null and changes nothing when the target already has a game that is past the
        // lobby or has members. A missing target game is created first; if that throws, it is
        // logged and null is returned.
        Game next = getGame(arena);
        if (next != null && (next.getState() != GameState.LOBBY || !next.getMembers().isEmpty())) return null;
        if (next == null) {
            try {
                next = createGame(arena);
            } catch (RuntimeException ex) {
                Debug.warn("Couldn't create the game of arena '" + arena.getName() + "'", ex);
                return null;
            }
        }
        // Voting is closed on the target before the lobby moves into it.
        if (next instanceof SurvivalGame survivalGame) survivalGame.closeVoting();
        game.moveLobby(next);
        removeGame(game);
        Arena old = game.getArena();
        // The old arena gets a replacement only if it has an auto game, is still the registered
        // instance under its name and is playable; failures are only logged.
        if (old.hasAutoGame() && this.plugin.getArenaManager().get(old.getName()) == old && old.isPlayable()) {
            try {
                createGame(old);
            } catch (RuntimeException ex) {
                Debug.warn("Couldn't create the game of arena '" + old.getName() + "'", ex);
            }
        }
        return next;
    }

    /** Starts a new iteration of a varo arena, optionally keeping the existing teams. */
    public VaroGame resetVaro(VaroGame game, boolean keepTeams) {
        // Order matters: the game is removed and its bounties refunded before deleteData removes
        // its data, then a fresh game is created from the same arena.
        List<GamePlayer> members = game.getMembers();
        removeGame(game);
        this.plugin.getBounty().refundAll(game);
        game.deleteData();
        VaroGame next = (VaroGame) createGame(game.getArena());
        // With keepTeams the new game takes over the old game's teams; afterwards online members
        // not in another game rejoin.
        if (keepTeams) next.takeOver(game);
        for (GamePlayer member : members) {
            if (member.getPlayer().isOnline() && member.getGame() == null) next.join(member);
        }
        return next;
    }

    /** Restores a varo arena from a backup and starts a new game for it, keeping bounties and members. */
    public VaroGame restoreVaro(Arena arena, File backup) throws IOException {
        // Members and a copy of the bounties are taken before the old game is removed.
        Game game = getGame(arena);
        List<GamePlayer> members = game == null ? List.of() : game.getMembers();
        Map<UUID, Map<UUID, Double>> bounties = game == null ? null : new HashMap<>(game.getBounties());
        if (game != null) {
            removeGame(game);
            // If the world is still loaded after removal, an IOException is thrown; the old game
            // is then already removed and no new one is created.
            if (game.getGameWorld().getWorld() != null) {
                throw new IOException("the world of the game is still loaded");
            }
        }
        VaroGame.restore(arena, backup);
        VaroGame next = (VaroGame) createGame(arena);
        // The copied bounties replace whatever the restored data holds and are saved at once.
        if (bounties != null) {
            next.getBounties().clear();
            next.getBounties().putAll(bounties);
            next.save();
        }
        for (GamePlayer member : members) {
            Player player = member.getPlayer();
            // Only online members not in another game and without a join denial are rejoined.
            if (player.isOnline() && member.getGame() == null && next.getJoinDenial(player.getUniqueId()) == null) {
                next.join(member);
            }
        }
        return next;
    }

    /**
     * Rejects players already in a game or editing an arena.
     */
    public void join(GamePlayer gamePlayer, @Nullable Arena arena) {
        Player player = gamePlayer.getPlayer();
        if (gamePlayer.getGame() != null) {
            player.sendMessage(I.prefixed(player, LangText.ALREADY_IN_GAME, gamePlayer.getGame().getArena().getName()));
            return;
        }
        if (this.plugin.getArenaManager().isEditing(player)) {
            player.sendMessage(I.prefixed(player, LangText.EDITING_ARENA));
            return;
        }
        List<GamePlayer> followers = new ArrayList<>();
        // Followers qualify only if they are in no game, are not editing and are not vanished.
        for (Player member : this.plugin.getPartySupport().getFollowers(player)) {
            GamePlayer follower = this.plugin.getUser(member);
            if (follower.getGame() == null && !this.plugin.getArenaManager().isEditing(member)
                    && !VanishSupport.isVanished(member)) followers.add(follower);
        }
        // With no arena given, room is sought for the leader plus followers: two followers ask for
        // three free slots.
        Game game = arena == null ? findJoinableGame(player, 1 + followers.size()) : getGame(arena);
        if (game == null) {
            player.sendMessage(I.prefixed(player,
                    arena == null ? LangText.NO_GAME_TO_JOIN : LangText.NO_GAME_IN_ARENA,
                    arena == null ? "" : arena.getName()));
            return;
        }
        // Without a denial the leader joins normally; with one, the player spectates if allowed,
        // otherwise join is called anyway and the game handles the denied join.
        if (game.getJoinDenial(player.getUniqueId()) == null) {
            if (!VanishSupport.canPlay(player)) {
                player.sendMessage(I.prefixed(player, LangText.JOIN_VANISHED));
                return;
            }
            if (!game.join(gamePlayer)) return;
            for (GamePlayer follower : followers) {
                // Stops taking followers as soon as the game leaves the lobby or stops being
                // joinable, e.g. once it is full.
                if (game.getState() != GameState.LOBBY || !game.isJoinable()) break;
                if (game.getJoinDenial(follower.getPlayer().getUniqueId()) != null) continue;
                if (!game.join(follower)) continue;
                this.plugin.getUsageStats().joined(UsageStats.Join.PARTY);
                follower.getPlayer().sendMessage(I.prefixed(follower.getPlayer(),
                        LangText.JOINED_WITH_PARTY, player.getName()));
            }
        } else if (game.maySpectate(player.getUniqueId())) {
            game.spectate(gamePlayer);
        } else {
            game.join(gamePlayer);
        }
    }

    public @Nullable Game findJoinableGame(Player player) {
        return findJoinableGame(player, 1);
    }

    /** Finds a game for a player, preferring varo rejoins, then the fullest joinable game with room for the group, then spectating. */
    public @Nullable Game findJoinableGame(Player player, int players) {
        for (Game game : getGames()) {
            // A varo game the player can rejoin wins outright, taking the first in name order.
            if (!(game instanceof VaroGame varo) || !varo.canRejoin(player.getUniqueId())) continue;
            return game;
        }
        Comparator<Game> mostPlayers = Comparator.comparingInt(g -> g.getParticipants().size());
        Game game = getGames().stream().filter(Game::isJoinable)
                .filter(g -> g.getParticipants().size() + players <= g.getMaxPlayers())
                .max(mostPlayers).orElse(null);
        if (game == null) game = getGames().stream().filter(Game::isJoinable).max(mostPlayers).orElse(null);
        if (game != null) return game;
        return getGames().stream().filter(other -> other.maySpectate(player.getUniqueId()))
                .max(Comparator.comparingInt(g -> g.getMembers().size())).orElse(null);
    }

    public void stopAll() {
        // Iterates over a copy because removeGame removes entries from the map.
        for (Game game : new ArrayList<>(this.games.values())) {
            removeGame(game);
        }
        // Prepared worlds have no game yet, so they are unloaded here and the map is cleared.
        for (GameWorld world : this.prepared.values()) {
            world.unload();
        }
        this.prepared.clear();
    }

}
