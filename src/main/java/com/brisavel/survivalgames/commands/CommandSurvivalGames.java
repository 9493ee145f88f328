/*
 * Handles the player and admin subcommands of the survival games root command, using
 * annotation-driven handlers that reach the plugin through its singleton and reply with localized
 * messages. On a lobby server, join, spectate and list work with the network's server list.
 * Elsewhere they use local games and arenas, and a game server ties everything to its own arena
 * and game. Stats, achievements and top fetch data through the stats manager's then(...) helper,
 * which takes a success callback and an error callback. Suggestion providers feed tab completion,
 * and formatDate and showStrikes are static so other code can reuse them.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UpdateChecker;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.game.AdminMenus;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.PlayHours;
import com.brisavel.survivalgames.game.RoundGame;
import com.brisavel.survivalgames.game.SignManager;
import com.brisavel.survivalgames.game.SurvivalGame;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotation.specifier.Greedy;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Flag;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.network.ServerStatus;
import com.brisavel.survivalgames.stats.PlayerStats;
import com.brisavel.survivalgames.stats.Stat;
import com.brisavel.survivalgames.stats.StatsManager;
import com.brisavel.survivalgames.user.GamePlayer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import static com.brisavel.survivalgames.lib.lang.LangText.*;

public class CommandSurvivalGames {

    static final String ROOT = "sg|survivalgames|varo";

    static final String ADMIN = "sg.admin";

    /**
     * Only used to reach the help handler in helpCmd.
     */
    private final CommandManager commandManager;

    public CommandSurvivalGames(CommandManager commandManager) {
        this.commandManager = commandManager;
    }

    /**
     * Fetched on every call rather than stored, so each handler reads the singleton at the moment
     * it runs.
     */
    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    private static NetworkManager network() {
        return plugin().getNetworkManager();
    }

    @Command(ROOT)
    @CommandDescription("command_version")
    public void mainCmd(CommandSender sender) {
        // A menu needs a Player, so the console and other senders get the version line instead.
        if (sender instanceof Player player) {
            Menus.openMain(player);
        } else {
            sender.sendMessage(I.prefixed(sender, PLUGIN_INFO, plugin().getPluginMeta().getVersion()));
        }
    }

    @Command(ROOT + " games")
    @CommandDescription("command_games")
    public void gamesCmd(Player player) {
        Menus.openGames(player);
    }

    @Command(ROOT + " admin")
    @CommandDescription("command_admin")
    @Permission(ADMIN)
    public void adminCmd(Player player) {
        AdminMenus.open(player);
    }

    @Command(ROOT + " help [query]")
    @CommandDescription("command_help")
    public void helpCmd(CommandSender sender, @Argument(value = "query") @Greedy @Nullable String query) {
        // Prepends "sg " unless the first word is already an alias, so "help join" becomes "sg
        // join" while "help varo join" stays as typed; null and blank queries are left untouched.
        if (query != null && !query.isBlank() && !List.of(ROOT.split("\\|")).contains(query.split(" ")[0])) {
            query = "sg " + query;
        }
        // A missing query is handed over as an empty string.
        commandManager.getMinecraftHelp().queryCommands(query == null ? "" : query, sender);
    }

    @Suggestions("join-targets")
    public List<String> joinTargets(CommandContext<CommandSender> context, String input) {
        // Lobby servers suggest network server names; other servers suggest the arena names of
        // current games. The typed input is not used to narrow the list.
        if (network().isLobby()) {
            return network().getServers().stream().map(NetworkManager.Server::name).toList();
        }
        return plugin().getGameManager().getGames().stream().map(game -> game.getArena().getName()).toList();
    }

    @Command(ROOT + " join [target]")
    @CommandDescription("command_join")
    public void joinCmd(Player player, @Argument(value = "target", suggestions = "join-targets") @Nullable String target) {
        // On a lobby the player is sent to another server; with no target joinAnyServer picks one,
        // and false marks a playing join (spectateCmd passes true).
        if (network().isLobby()) {
            if (target == null) {
                network().joinAnyServer(player, false);
            } else {
                network().joinServer(player, target);
            }
            return;
        }
        // Stays null when this is not a game server and no target was given; that null is passed
        // to the game manager's join as is.
        Arena arena = null;
        // A game server ignores any typed target and always uses its own arena.
        if (network().isGameServer()) {
            arena = network().getArena();
        } else if (target != null) {
            arena = plugin().getArenaManager().get(target);
            if (arena == null) {
                player.sendMessage(I.prefixed(player, ARENA_NOT_FOUND, target));
                return;
            }
        }
        // Usage is counted before the join call, whatever its outcome.
        plugin().getUsageStats().joined(UsageStats.Join.COMMAND);
        plugin().getGameManager().join(plugin().getUser(player), arena);
    }

    @Command(ROOT + " spectate [target]")
    @CommandDescription("command_spectate")
    public void spectateCmd(Player player, @Argument(value = "target", suggestions = "join-targets") @Nullable String target) {
        if (network().isLobby()) {
            if (target == null) {
                network().joinAnyServer(player, true);
            } else {
                network().joinServer(player, target);
            }
            return;
        }
        GamePlayer gamePlayer = plugin().getUser(player);
        // A player who already spectates a game gets that game's spectate menu; a player who is in
        // a game as a participant is refused.
        if (gamePlayer.getGame() != null && gamePlayer.isSpectator()) {
            Menus.openSpectate(player, gamePlayer.getGame());
            return;
        } else if (gamePlayer.getGame() != null) {
            player.sendMessage(I.prefixed(player, ALREADY_IN_GAME, gamePlayer.getGame().getArena().getName()));
            return;
        }
        Game game;
        // A game server always uses its own game. Elsewhere, with no target, the first game whose
        // maySpectate accepts this player's UUID is chosen, or null if none does.
        if (target == null || network().isGameServer()) {
            game = network().isGameServer()
                    ? network().getGame()
                    : plugin().getGameManager().getGames().stream()
                            .filter(other -> other.maySpectate(player.getUniqueId()))
                            .findFirst()
                            .orElse(null);
        } else {
            Arena arena = plugin().getArenaManager().get(target);
            if (arena == null) {
                player.sendMessage(I.prefixed(player, ARENA_NOT_FOUND, target));
                return;
            }
            // May be null when the arena has no game, which the check below reports.
            game = plugin().getGameManager().getGame(arena);
        }
        if (game == null) {
            player.sendMessage(I.prefixed(player, NO_GAME_TO_SPECTATE));
            return;
        }
        game.spectate(gamePlayer);
    }

    @Command(ROOT + " leave")
    @CommandDescription("command_leave")
    public void leaveCmd(Player player) {
        GamePlayer gamePlayer = plugin().getUser(player);
        Game game = gamePlayer.getGame();
        if (game != null) {
            // A non-spectator in a Varo game cannot leave while in combat; spectators and other
            // game types leave right away.
            if (game instanceof VaroGame varo && !gamePlayer.isSpectator() && varo.isInCombat(player)) {
                player.sendMessage(I.prefixed(player, LEAVE_IN_COMBAT));
            } else {
                game.leave(gamePlayer, Game.LeaveReason.COMMAND);
            }
        } else if (plugin().getArenaManager().isEditing(player)) {
            plugin().getArenaManager().stopEditing(gamePlayer);
            player.sendMessage(I.prefixed(player, EDIT_STOPPED));
        } else if (plugin().getReplays().leave(player)) {
            player.sendMessage(I.prefixed(player, REPLAY_LEFT));
        } else {
            player.sendMessage(I.prefixed(player, NOT_IN_GAME));
        }
    }

    @Command(ROOT + " list")
    @CommandDescription("command_list")
    public void listCmd(CommandSender sender) {
        // Lobby listing: each line uses the network status of that server, whose last column is
        // its arena.
        if (network().isLobby()) {
            List<NetworkManager.Server> servers = network().getServers();
            if (servers.isEmpty()) {
                sender.sendMessage(I.prefixed(sender, NO_GAMES));
                return;
            }
            sender.sendMessage(I.i18n(GAME_LIST_TITLE, servers.size()));
            for (NetworkManager.Server server : servers) {
                ServerStatus status = network().getStatus(server.name());
                sender.sendMessage(I.i18n(GAME_LIST_ENTRY, server.name(), SignManager.stateText(status), status.players(), status.maxPlayers(), status.arena()));
            }
            return;
        }
        List<Game> games = plugin().getGameManager().getGames();
        if (games.isEmpty()) {
            sender.sendMessage(I.prefixed(sender, NO_GAMES));
            return;
        }
        sender.sendMessage(I.i18n(GAME_LIST_TITLE, games.size()));
        for (Game game : games) {
            // Local listing builds the status from the game itself, and the last column shows the
            // game type instead of the arena.
            ServerStatus status = ServerStatus.of(game);
            sender.sendMessage(I.i18n(GAME_LIST_ENTRY, game.getArena().getName(), SignManager.stateText(status), status.players(), status.maxPlayers(), I.i18n(game.getType().getDisplayName())));
        }
    }

    @Command(ROOT + " info [arena]")
    @CommandDescription("command_info")
    public void infoCmd(CommandSender sender, @Argument("arena") @Nullable Arena arena) {
        // An explicit arena wins; otherwise a player sees their own game, and the console without
        // an arena gets null and the NOT_IN_GAME reply.
        Game game = arena != null
                ? plugin().getGameManager().getGame(arena)
                : sender instanceof Player player ? plugin().getUser(player).getGame() : null;
        if (game == null) {
            if (arena == null) {
                sender.sendMessage(I.prefixed(sender, NOT_IN_GAME));
            } else {
                sender.sendMessage(I.prefixed(sender, NO_GAME_IN_ARENA, arena.getName()));
            }
            return;
        }
        sender.sendMessage(I.i18n(INFO_TITLE, game.getArena().getDisplayName(), I.i18n(game.getType().getDisplayName())));
        sender.sendMessage(I.i18n(INFO_STATE, I.i18n(game.getState().getDisplayName())));
        // Team wording is used only when a team holds more than one player.
        boolean teams = game.getArena().getTeamSize() > 1;
        if (game.getState() == GameState.LOBBY) {
            sender.sendMessage(I.i18n(INFO_LOBBY, game.getParticipants().size(), game.getMaxPlayers(), game.getArena().getMinPlayers()));
        } else {
            // While not in the lobby, shows alive players against all participants and alive teams
            // against all teams.
            sender.sendMessage(I.i18n(teams ? INFO_RUNNING_TEAMS : INFO_RUNNING, game.getAlive().size(), game.getParticipants().size(), game.getAliveTeams().size(), game.getTeams().getTeams().size()));
        }
        if (game instanceof VaroGame varo) {
            if (varo.getState() == GameState.RUNNING) {
                sender.sendMessage(I.i18n(INFO_DAY, varo.getDay()));
            }
            sender.sendMessage(I.i18n(INFO_RULES_VARO, Game.formatTime(varo.getPlayTime()), game.getArena().getTeamSize()));
        } else {
            // Survival games show the team size and the grace-period setting formatted as a
            // duration.
            sender.sendMessage(I.i18n(INFO_RULES_SG, game.getArena().getTeamSize(), Game.formatDuration(game.settings().getInt("grace-period"))));
        }
        // A participant of a running Varo game also gets their time details, reusing timeCmd and
        // its checks.
        if (sender instanceof Player player && game instanceof VaroGame
                && game.getParticipant(player.getUniqueId()) != null
                && game.getState() == GameState.RUNNING) {
            timeCmd(player);
        }
    }

    @Command(ROOT + " time")
    @CommandDescription("command_time")
    public void timeCmd(Player player) {
        // The pattern match yields null when the player is in no game or in a game that is not
        // Varo.
        VaroGame varo = plugin().getGameManager().findGame(player.getUniqueId()) instanceof VaroGame v ? v : null;
        Participant participant = varo == null ? null : varo.getParticipant(player.getUniqueId());
        // Short-circuiting keeps varo non-null in the second test, because participant is null
        // whenever varo is.
        if (participant == null || varo.getState() != GameState.RUNNING) {
            player.sendMessage(I.prefixed(player, NOT_PLAYING));
            return;
        }
        // Shows the participant's remaining play time and kill count.
        player.sendMessage(I.prefixed(player, TIME_LEFT, Game.formatTime(varo.getRemaining(participant)), participant.getKills()));
        PlayHours hours = varo.getPlayHours();
        // Play-hour windows are listed only when play hours are restricted.
        if (hours.isRestricted()) {
            player.sendMessage(I.prefixed(player, VARO_PLAY_HOURS, String.join(", ", hours.getEntries())));
        }
    }

    @Command(ROOT + " ping [player]")
    @CommandDescription("command_ping")
    public void pingCmd(CommandSender sender, @Argument("player") @Nullable Player target) {
        // An explicit target wins; otherwise the sender pings itself, and the console without a
        // target gets ONLY_PLAYERS.
        Player player = target != null ? target : sender instanceof Player self ? self : null;
        if (player == null) {
            sender.sendMessage(I.prefixed(sender, ONLY_PLAYERS));
            return;
        }
        sender.sendMessage(I.prefixed(sender, PING, player.getName(), player.getPing()));
    }

    @Command(ROOT + " lastseen <player>")
    @CommandDescription("command_lastseen")
    public void lastSeenCmd(CommandSender sender, @Argument("player") String name) {
        // An exact online name match is reported as online without reading offline data.
        if (Bukkit.getPlayerExact(name) != null) {
            sender.sendMessage(I.prefixed(sender, LAST_SEEN_ONLINE, name));
            return;
        }
        // Only the server's player cache is consulted; unknown names give null.
        OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(name);
        // A last-seen time of zero is treated the same as an unknown player.
        if (player != null && player.getLastSeen() > 0) {
            sender.sendMessage(I.prefixed(sender, LAST_SEEN, player.getName(), formatDate(player.getLastSeen())));
        } else {
            sender.sendMessage(I.prefixed(sender, PLAYER_NOT_FOUND));
        }
    }

    /**
     * The pattern is read from the "date-format" config entry on every call and applied in the
     * system default time zone. String.valueOf means ofPattern never receives null.
     */
    public static String formatDate(long time) {
        try {
            return DateTimeFormatter.ofPattern(String.valueOf(plugin().getFileManager().getConfigFile().getString("date-format")))
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time));
        } catch (IllegalArgumentException ex) {
            // A pattern rejected by ofPattern falls back to ISO-8601 in UTC, e.g. time 0 gives
            // "1970-01-01T00:00:00Z".
            return Instant.ofEpochMilli(time).toString();
        }
    }

    private static StatsManager stats() {
        return plugin().getStats();
    }

    /**
     * Sends the disabled message itself and returns false, so callers only need to return.
     */
    private static boolean checkStats(CommandSender sender) {
        if (stats().isEnabled()) {
            return true;
        }
        sender.sendMessage(I.prefixed(sender, STATS_DISABLED));
        return false;
    }

    @Suggestions("online-players")
    public List<String> onlinePlayers(CommandContext<CommandSender> context, String input) {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    @Suggestions("alive-players")
    public List<String> alivePlayers(CommandContext<CommandSender> context, String input) {
        // Only a player in a game gets suggestions, namely the names of that game's alive
        // participants; all others get an empty list.
        if (context.sender() instanceof Player player) {
            Game game = plugin().getGameManager().findGame(player.getUniqueId());
            return game == null ? List.of() : game.getAlive().stream().map(Participant::getName).toList();
        }
        return List.of();
    }

    @Command(ROOT + " stats [player]")
    @CommandDescription("command_stats")
    public void statsCmd(CommandSender sender, @Argument(value = "player", suggestions = "online-players") @Nullable String name) {
        // The console must name a player, since it has no stats of its own.
        if (name == null && !(sender instanceof Player)) {
            sender.sendMessage(I.prefixed(sender, ONLY_PLAYERS));
            return;
        }
        if (!checkStats(sender)) {
            return;
        }
        // Defaults to the sender's own name.
        String player = name != null ? name : sender.getName();
        // load runs asynchronously. then(...) passes the result, a map keyed by game type key, to
        // the first callback, or runs the second callback on failure.
        stats().then(stats().load(player), stats -> {
            if (stats.isEmpty()) {
                sender.sendMessage(I.prefixed(sender, STATS_NONE, player));
                return;
            }
            // The first entry supplies the name shown in the title and the name and UUID used for
            // the total line.
            PlayerStats any = stats.values().iterator().next();
            sender.sendMessage(I.i18n(STATS_TITLE, any.name()));
            // Walking GameType.values() prints types in enum order, not map order, and skips types
            // with no entry.
            for (GameType type : GameType.values()) {
                PlayerStats typeStats = stats.get(type.getKey());
                if (typeStats != null) {
                    sender.sendMessage(statsLine(I.i18n(type.getDisplayName()), typeStats));
                    // A rating line follows only for types the stats manager marks as rated.
                    if (stats().isRated(type)) {
                        sender.sendMessage(I.i18n(STATS_RATING, typeStats.get(Stat.RATING)));
                    }
                }
            }
            // A total line is added only when more than one type has stats, since with one type it
            // would repeat that line.
            if (stats.size() > 1) {
                sender.sendMessage(statsLine(I.i18n(STATS_TOTAL), PlayerStats.total(any.uuid(), any.name(), stats.values())));
            }
        }, () -> sender.sendMessage(I.prefixed(sender, STATS_ERROR)));
    }

    @Command(ROOT + " achievements [player]")
    @CommandDescription("command_achievements")
    public void achievementsCmd(CommandSender sender, @Argument(value = "player", suggestions = "online-players") @Nullable String name) {
        // The same console, stats-enabled and feature-enabled checks as statsCmd, plus the
        // achievements switch.
        if (name == null && !(sender instanceof Player)) {
            sender.sendMessage(I.prefixed(sender, ONLY_PLAYERS));
            return;
        }
        if (!checkStats(sender)) {
            return;
        }
        if (!plugin().getAchievements().isEnabled()) {
            sender.sendMessage(I.prefixed(sender, ACHIEVEMENTS_DISABLED));
            return;
        }
        String player = name != null ? name : sender.getName();
        stats().then(stats().loadProfile(player), profile -> {
            // With no name, a player gets a menu of their own achievements. The isOnline check
            // covers a player who logged out before the load finished. Any named lookup, even of
            // oneself, and every console lookup get a text list.
            if (name == null && sender instanceof Player viewer) {
                if (viewer.isOnline()) {
                    plugin().getAchievements().showMenu(viewer, profile);
                }
            } else {
                plugin().getAchievements().sendList(sender, player, profile);
            }
        }, () -> sender.sendMessage(I.prefixed(sender, STATS_ERROR)));
    }

    /**
     * One stats row: games, wins, kills, deaths and the K/D ratio formatted by PlayerStats.
     */
    private static Component statsLine(Component type, PlayerStats stats) {
        return I.i18n(STATS_ENTRY, type, stats.games(), stats.wins(), stats.kills(), stats.deaths(), stats.formatKillDeathRatio());
    }

    @Suggestions("stats")
    public List<String> statNames(CommandContext<CommandSender> context, String input) {
        return Stat.keys();
    }

    @Suggestions("game-types")
    public List<String> gameTypes(CommandContext<CommandSender> context, String input) {
        return GameType.keys();
    }

    @Command(ROOT + " top [stat] [type]")
    @CommandDescription("command_top")
    public void topCmd(CommandSender sender, @Argument(value = "stat", suggestions = "stats") @Nullable String statName,
                       @Argument(value = "type", suggestions = "game-types") @Nullable String typeName) {
        // Defaults to WINS when no stat is given; an unknown name makes parse return null and is
        // reported with the valid keys.
        Stat stat = statName == null ? Stat.WINS : Stat.parse(statName);
        if (stat == null) {
            sender.sendMessage(I.prefixed(sender, UNKNOWN_STAT, statName, String.join(", ", Stat.keys())));
            return;
        }
        // No type means all types combined. An unknown type name is told apart from a missing one
        // by checking typeName as well as the parsed result.
        GameType type = typeName == null ? null : GameType.parse(typeName);
        if (typeName != null && type == null) {
            sender.sendMessage(I.prefixed(sender, UNKNOWN_GAME_TYPE, typeName, String.join(", ", GameType.keys())));
            return;
        }
        // Both names are checked before the stats switch, so typos are reported even when stats
        // are disabled.
        if (!checkStats(sender)) {
            return;
        }
        // Type label is built up front for the title shown after the async call.
        Component typeText = I.i18n(type == null ? TOP_ALL_TYPES : type.getDisplayName());
        stats().then(stats().top(stat, type), top -> {
            if (top.isEmpty()) {
                sender.sendMessage(I.prefixed(sender, TOP_EMPTY, I.i18n(stat.getDisplayName())));
                return;
            }
            sender.sendMessage(I.i18n(TOP_TITLE, I.i18n(stat.getDisplayName()), typeText));
            // Ranks are shown from 1, in the order the list is returned.
            for (int i = 0; i < top.size(); i++) {
                sender.sendMessage(I.i18n(TOP_ENTRY, i + 1, top.get(i).name(), top.get(i).get(stat)));
            }
        }, () -> sender.sendMessage(I.prefixed(sender, STATS_ERROR)));
    }

    @Command(ROOT + " inventory <id>")
    @CommandDescription("command_inventory")
    public void inventoryCmd(Player player, @Argument("id") String id) {
        // open returns false when the id cannot be opened, which is reported as an expired view.
        if (!plugin().getInventoryView().open(player, id)) {
            player.sendMessage(I.prefixed(player, INVENTORY_VIEW_EXPIRED));
        }
    }

    @Command(ROOT + " vote [arena]")
    @CommandDescription("command_vote")
    public void voteCmd(Player player, @Argument("arena") @Nullable Arena arena) {
        // Requires a SurvivalGame that has map voting; other game types or no game get
        // MAP_VOTE_NONE.
        if (!(plugin().getUser(player).getGame() instanceof SurvivalGame game) || game.getMapVoting() == null) {
            player.sendMessage(I.prefixed(player, MAP_VOTE_NONE));
            return;
        }
        // Without an arena the voting menu opens; with one the vote is cast directly.
        if (arena == null) {
            Menus.openVoting(player, game);
        } else {
            game.voteMap(player, arena);
        }
    }

    @Command(ROOT + " sponsor [player]")
    @CommandDescription("command_sponsor")
    public void sponsorCmd(Player player, @Argument(value = "player", suggestions = "alive-players") @Nullable String name) {
        Game game = plugin().getUser(player).getGame();
        // getDenial returns the refusal message, or null when sponsoring is allowed.
        LangText denial = plugin().getSponsor().getDenial(player, game);
        if (denial != null) {
            player.sendMessage(I.prefixed(player, denial));
            return;
        }
        // Without a name the player picks the target from a menu.
        if (name == null) {
            Menus.openSponsor(player, game);
            return;
        }
        // The named participant must exist in the game and still be alive.
        Participant target = game.findParticipant(name);
        if (target == null || !target.isAlive()) {
            player.sendMessage(I.prefixed(player, SPONSOR_INVALID_TARGET, name));
            return;
        }
        Menus.openSponsorItems(player, game, target);
    }

    @Command(ROOT + " strikes")
    @CommandDescription("command_strikes")
    public void strikesCmd(Player player) {
        Game game = plugin().getGameManager().findGame(player.getUniqueId());
        // Only participants of a Varo game have strikes to show.
        Participant participant = game instanceof VaroGame ? game.getParticipant(player.getUniqueId()) : null;
        if (participant == null) {
            player.sendMessage(I.prefixed(player, NOT_PLAYING));
            return;
        }
        showStrikes(player, participant);
    }

    /**
     * Lists strikes numbered from 1, each with its reason, who issued it and the date formatted
     * through formatDate.
     */
    static void showStrikes(CommandSender sender, Participant participant) {
        List<Participant.Strike> strikes = participant.getStrikes();
        if (strikes.isEmpty()) {
            sender.sendMessage(I.prefixed(sender, STRIKES_NONE, participant.getName()));
            return;
        }
        sender.sendMessage(I.i18n(STRIKES_TITLE, participant.getName(), strikes.size()));
        for (int i = 0; i < strikes.size(); i++) {
            Participant.Strike strike = strikes.get(i);
            sender.sendMessage(I.i18n(STRIKES_ENTRY, i + 1, strike.reason(), strike.by(), formatDate(strike.time())));
        }
    }

    @Command(ROOT + " start")
    @CommandDescription("command_start")
    @Permission(ADMIN)
    public void startCmd(Player player, @Flag("force") boolean force) {
        // Starting uses the admin's current game, so the admin must be inside it.
        Game game = plugin().getUser(player).getGame();
        if (game == null) {
            player.sendMessage(I.prefixed(player, NOT_IN_GAME));
            return;
        }
        // The force flag is passed through as given.
        CommandGame.start(player, game, force);
    }

    @Command(ROOT + " build")
    @CommandDescription("command_build")
    @Permission(ADMIN)
    public void buildCmd(Player player) {
        // toggle returns the new build state, which selects the on or off message.
        boolean building = plugin().getBuildMode().toggle(player);
        player.sendMessage(I.prefixed(player, building ? BUILD_ON : BUILD_OFF));
    }

    @Command(ROOT + " reload")
    @CommandDescription("command_reload")
    @Permission(ADMIN)
    public void reloadCmd(CommandSender sender) {
        // Reload runs on the command thread before the confirmation is sent.
        plugin().reload();
        sender.sendMessage(I.prefixed(sender, RELOADED));
    }

    @Command(ROOT + " debug")
    @CommandDescription("command_debug")
    @Permission(ADMIN)
    public void debugCmd(CommandSender sender) {
        sender.sendMessage(DEBUG_HEADER);
        sender.sendMessage(debugLine("Version", plugin().getPluginMeta().getVersion()));
        UpdateChecker.Update update = plugin().getUpdateChecker().getUpdate();
        // A null update means either no newer version was found or no check has run yet.
        sender.sendMessage(debugLine("Latest version", update == null ? "installed (or not checked)" : update.version() + " (" + update.behind() + " behind)"));
        // Shows the network mode, plus the arena name on a game server, or "-" when none is set.
        sender.sendMessage(debugLine("Network", network().getMode().name() + (network().isGameServer()
                ? " (arena " + (network().getArena() == null ? "-" : network().getArena().getName()) + ")" : "")));
        sender.sendMessage(debugLine("Arenas", "" + plugin().getArenaManager().getArenas().size()));
        for (Game game : plugin().getGameManager().getGames()) {
            String state = game.getType().getKey()
                    + ", " + game.getState().name()
                    + ", world " + game.getGameWorld().getWorldName()
                    + ", players " + game.getPlayers().size()
                    + ", spectators " + game.getSpectators().size()
                    + ", participants " + game.getParticipants().size()
                    + (game.getCountdown() >= 0 ? ", countdown " + game.getCountdown() : "");
            if (game instanceof VaroGame varo) {
                state += ", day " + varo.getDay() + " (" + varo.today() + ")";
            }
            if (game instanceof RoundGame round && round.getState() == GameState.RUNNING) {
                // A running round game also shows elapsed time and marks the final phase as
                // deathmatch.
                state += ", " + Game.formatTime(round.getRunningSeconds()) + (round.isFinalPhase() ? ", deathmatch" : "");
            }
            sender.sendMessage(debugLine("Game " + game.getArena().getName(), state));
            for (GameTeam team : game.getTeams().getTeams()) {
                sender.sendMessage(Component.text("  Team ", NamedTextColor.GRAY).append(team.getDisplayName()));
                for (UUID member : team.getMembers()) {
                    Participant participant = game.getParticipant(member);
                    // Because of ternary precedence, kills, spawn and the rest are appended only
                    // when the participant exists; a missing one shows just "-". The spawn index
                    // is shown from 1.
                    String info = participant == null ? "-" : (participant.isAlive() ? "alive" : "out")
                            + ", kills " + participant.getKills()
                            + ", spawn " + (participant.getSpawn() + 1)
                            + (participant.isStarted() ? "" : " (not started)")
                            + (game instanceof VaroGame varo ? ", left today " + Game.formatTime(varo.getRemaining(participant)) : "");
                    // Member names come from the game by UUID, since the member may have no
                    // participant entry.
                    sender.sendMessage(debugLine("    " + game.getName(member), info));
                }
            }
        }
    }

    // Sends a Sentry test report; the sg.sentry.lag-test system property adds a delay first.
    @Command(ROOT + " debug sentry")
    @CommandDescription("command_debug_sentry")
    @Permission(ADMIN)
    public void debugSentryCmd(CommandSender sender) {
        // The optional delay happens on the calling thread before the report is scheduled.
        if (java.lang.Boolean.getBoolean("sg.sentry.lag-test")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so code further up still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
        // The report is sent from an asynchronous task, and the reply is sent from that same task
        // once the result is known.
        Bukkit.getScheduler().runTaskAsynchronously(plugin(), () -> {
            boolean sent = plugin().getTelemetry().sendTestReport();
            sender.sendMessage(I.prefixed(sender, sent ? SENTRY_REPORT_SENT : SENTRY_DISABLED));
        });
    }

    @Command(ROOT + " report <text>")
    @CommandDescription("command_report")
    @Permission(ADMIN)
    public void reportCmd(CommandSender sender, @Argument("text") @Greedy String text) {
        // The greedy argument takes the rest of the line. Feedback is sent from an asynchronous
        // task, which also sends the reply.
        Bukkit.getScheduler().runTaskAsynchronously(plugin(), () -> {
            boolean sent = plugin().getTelemetry().sendFeedback(text);
            sender.sendMessage(I.prefixed(sender, sent ? SENTRY_FEEDBACK_SENT : SENTRY_DISABLED));
        });
    }

    /**
     * Fixed header line printed at the top of the debug output.
     */
    private static final Component DEBUG_HEADER = Component.text("---------------- ", NamedTextColor.DARK_GRAY)
            .append(Component.text("SurvivalGames", NamedTextColor.AQUA))
            .append(Component.text(" ----------------", NamedTextColor.DARK_GRAY));

    /**
     * Renders "key: value" with a gray key and a white value for the debug output.
     */
    private static Component debugLine(String key, String value) {
        return Component.text(key + ": ", NamedTextColor.GRAY).append(Component.text(value, NamedTextColor.WHITE));
    }

}
