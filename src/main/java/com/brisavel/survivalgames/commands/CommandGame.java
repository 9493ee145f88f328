/*
 * Administers a game through annotated commands under "game <arena>" on the sg, survivalgames and
 * varo roots. Most handlers ask the game manager for the arena's current game, reply with a notice
 * and stop when there is none or it is the wrong kind, then call into Game, VaroGame, RoundGame or
 * SurvivalGame. Separate groups start and stop games; reset, back up and restore Varo games;
 * revive players and force deathmatches; choose quell rules and arena events; manage Varo strikes;
 * and edit teams while the game is in the lobby. The suggestion providers read the already parsed
 * "arena" argument from the command context. Several handlers skip the sender's confirmation when
 * the sender is a game member who already received the broadcast.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.RoundGame;
import com.brisavel.survivalgames.game.SurvivalGame;
import com.brisavel.survivalgames.game.Teams;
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
import com.brisavel.survivalgames.modules.ArenaEvents;
import com.brisavel.survivalgames.modules.Quell;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /sg game <arena> …} — administration of the running game, dispatched to
 * the game matching the given arena.
 */
public class CommandGame {

    static final String GAME = "sg|survivalgames|varo game <arena>";

    /**
     * The instance is looked up on every call and never cached in a field.
     */
    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    private static void send(CommandSender sender, LangText message, Object... arguments) {
        sender.sendMessage(I.prefixed(sender, message, arguments));
    }

    /** The game in {@code arena}, or a notice and {@code null}. */
    @Nullable
    private static Game game(CommandSender sender, Arena arena) {
        // Handlers that use this helper must return on null, because the sender has already been
        // told that there is no game.
        Game game = plugin().getGameManager().getGame(arena);
        if (game == null) {
            send(sender, LangText.NO_GAME_IN_ARENA, arena.getName());
        }
        return game;
    }

    /** Starts {@code game}, or reports why it can't start; also reports the opening time of a closed Varo. */
    public static void start(CommandSender sender, Game game, boolean force) {
        // A null result means the start is allowed; anything else is the reason to show. The force
        // flag is passed through unchanged.
        Component denial = game.checkStart(force);
        if (denial != null) {
            send(sender, LangText.CANNOT_START, denial);
            return;
        }
        // The broadcast naming the starter goes out before start() is called.
        game.broadcast(LangText.GAME_STARTING, sender.getName());
        game.start();
        // members already got the broadcast — confirm it only to senders outside the game
        if (!(sender instanceof Player player) || !game.isMember(player)) {
            send(sender, LangText.GAME_STARTED_BY_YOU, game.getArena().getName());
        }
        // Any non-null opening time is reported after the start, formatted by
        // VaroGame.formatOpening.
        Instant opening = game.getOpening();
        if (opening != null) {
            send(sender, LangText.VARO_STARTED_CLOSED, game.getArena().getName(), VaroGame.formatOpening(opening));
        }
    }

    // ── All games ────────────────────────────────────────────────────────────────

    @Command("sg|survivalgames|varo game <arena> start")
    @CommandDescription("command_game_start")
    @Permission("sg.admin")
    public void startCmd(CommandSender sender, @Argument("arena") Arena arena, @Flag("force") boolean force) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        start(sender, game, force);
    }

    @Command("sg|survivalgames|varo game <arena> stop")
    @CommandDescription("command_game_stop")
    @Permission("sg.admin")
    public void stopCmd(CommandSender sender, @Argument("arena") Arena arena) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        // a next round follows when the arena runs games automatically or this is a game server
        boolean nextRound = arena.hasAutoGame() || plugin().getNetworkManager().isGameServer();
        // The nextRound flag is passed to stopGame as computed above; e.g. an arena without auto
        // game on a server that is not a game server gives false.
        plugin().getGameManager().stopGame(game, nextRound);
        // Only the wording depends on the game type: VaroGame gets its own stop message, every
        // other game gets the generic admin one.
        send(sender, game instanceof VaroGame ? LangText.VARO_STOPPED : LangText.GAME_STOPPED_ADMIN, arena.getName());
    }

    @Command("sg|survivalgames|varo game <arena> create")
    @CommandDescription("command_game_create")
    @Permission("sg.admin")
    public void createCmd(CommandSender sender, @Argument("arena") Arena arena) {
        // Delegates entirely; no lookup of an existing game happens here, so
        // CommandArena.createGame handles that case itself.
        CommandArena.createGame(sender, arena);
    }

    // ── Varo ─────────────────────────────────────────────────────────────────────

    @Command("sg|survivalgames|varo game <arena> reset")
    @CommandDescription("command_game_reset")
    @Permission("sg.admin")
    public void resetCmd(CommandSender sender, @Argument("arena") Arena arena,
                         @Flag("teams") boolean teams, @Flag("confirm") boolean confirm) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        // The pattern binding gives a typed VaroGame for the reset call, without a separate cast.
        if (!(game instanceof VaroGame varo)) {
            send(sender, LangText.ONLY_VARO);
            return;
        }
        // The same command without --confirm only prints a prompt, worded according to the teams
        // flag.
        if (!confirm) {
            // nothing is reset without the confirm flag
            send(sender, teams ? LangText.RESET_CONFIRM_TEAMS : LangText.RESET_CONFIRM, arena.getName());
            return;
        }
        // The second argument is the negation of the teams flag: "reset --teams --confirm" passes
        // false, plain "reset --confirm" passes true. The broadcast then goes through the returned
        // game, not the old varo instance.
        VaroGame next = plugin().getGameManager().resetVaro(varo, !teams);
        next.broadcast(LangText.RESET_DONE, sender.getName());
        send(sender, LangText.RESET_DONE_ADMIN, arena.getName());
    }

    @Command("sg|survivalgames|varo game <arena> backup")
    @CommandDescription("command_game_backup")
    @Permission("sg.admin")
    public void backupCmd(CommandSender sender, @Argument("arena") Arena arena) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        if (!(game instanceof VaroGame varo)) {
            send(sender, LangText.ONLY_VARO);
            return;
        }
        // Sent before the backup starts, because the result only arrives later through the
        // future's callback.
        send(sender, LangText.BACKUP_STARTED, arena.getName());
        // whenComplete receives either the finished file or an error. The callback may run on any
        // thread, so replies are moved to the server thread through the scheduler.
        varo.backupNow().whenComplete((file, error) -> {
            // Bukkit refuses to schedule tasks for a disabled plugin, so a backup that finishes
            // after shutdown sends nothing.
            if (!plugin().isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin(), () -> {
                if (error != null) {
                    send(sender, LangText.BACKUP_FAILED);
                } else {
                    send(sender, LangText.BACKUP_DONE, backupName(file), arena.getName());
                }
            });
        });
    }

    /** The name a backup is listed and restored by — its file name without the {@code .zip}. */
    private static String backupName(File backup) {
        // Precondition: the file name ends in .zip, because the last four characters are cut off
        // without a check; e.g. "day3.zip" gives "day3".
        return backup.getName().substring(0, backup.getName().length() - ".zip".length());
    }

    @Command("sg|survivalgames|varo game <arena> backups")
    @CommandDescription("command_game_backups")
    @Permission("sg.admin")
    public void backupsCmd(CommandSender sender, @Argument("arena") Arena arena) {
        // Checks the arena type rather than a game, so backups can be listed while no game exists.
        if (arena.getType() != GameType.VARO) {
            send(sender, LangText.ONLY_VARO);
            return;
        }
        List<File> backups = VaroGame.getBackups(arena);
        if (backups.isEmpty()) {
            send(sender, LangText.BACKUP_NONE, arena.getName());
            return;
        }
        sender.sendMessage(I.i18n(LangText.BACKUP_LIST_TITLE, arena.getName()));
        for (File backup : backups) {
            // Each entry receives the name, modification time, size and arena name; e.g. a file of
            // 1,572,864 bytes divided by 1,048,576 shows as 1.5.
            sender.sendMessage(I.i18n(LangText.BACKUP_LIST_ENTRY,
                    backupName(backup),
                    CommandSurvivalGames.formatDate(backup.lastModified()),
                    // size in MiB; Locale.ROOT keeps the decimal point whatever the server locale
                    String.format(Locale.ROOT, "%.1f", backup.length() / (1024.0 * 1024.0)),
                    arena.getName()));
        }
    }

    @Suggestions("backups")
    public List<String> backupNames(CommandContext<CommandSender> context, String input) {
        // The arena is null while it has not been parsed yet, which yields no suggestions. The
        // typed input is not used to filter the list here.
        Arena arena = context.getOrDefault("arena", null);
        return arena == null ? List.of() : VaroGame.getBackups(arena).stream()
                .map(CommandGame::backupName).toList();
    }

    @Command("sg|survivalgames|varo game <arena> restore <backup>")
    @CommandDescription("command_game_restore")
    @Permission("sg.admin")
    public void restoreCmd(CommandSender sender, @Argument("arena") Arena arena,
                           @Argument(value = "backup", suggestions = "backups") String name,
                           @Flag("confirm") boolean confirm) {
        // The type check comes before the game check, so a non-Varo arena always gets ONLY_VARO.
        if (arena.getType() != GameType.VARO) {
            send(sender, LangText.ONLY_VARO);
            return;
        }
        // a playable arena can get a backup restored even without a game in it
        if (plugin().getGameManager().getGame(arena) == null && !arena.isPlayable()) {
            send(sender, LangText.NO_GAME_IN_ARENA, arena.getName());
            return;
        }
        // Accepts the name with or without the extension, in any case: "Day3.ZIP" becomes "Day3",
        // and the comparison below ignores case, so it also matches a file named day3.zip.
        String wanted = name.toLowerCase(Locale.ROOT).endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
        // When several files match, the first one in getBackups order wins.
        File backup = VaroGame.getBackups(arena).stream()
                .filter(file -> backupName(file).equalsIgnoreCase(wanted))
                .findFirst().orElse(null);
        if (backup == null) {
            send(sender, LangText.BACKUP_NOT_FOUND, name, arena.getName());
            return;
        }
        // Without --confirm only the resolved backup name is echoed back, so the sender can check
        // which file would be restored.
        if (!confirm) {
            send(sender, LangText.RESTORE_CONFIRM, backupName(backup), arena.getName());
            return;
        }
        try {
            // The broadcast is sent through the VaroGame that restoreVaro returns.
            VaroGame next = plugin().getGameManager().restoreVaro(arena, backup);
            next.broadcast(LangText.RESTORE_DONE, sender.getName(), backupName(backup));
            send(sender, LangText.RESTORE_DONE_ADMIN, backupName(backup), arena.getName());
        } catch (IOException | RuntimeException ex) {
            Debug.warn("Couldn't restore the backup " + backup.getName() + " of the Varo in arena '"
                    + arena.getName() + "'", ex);
            send(sender, LangText.RESTORE_FAILED, arena.getName());
        }
    }

    @Suggestions("out-players")
    public List<String> outPlayers(CommandContext<CommandSender> context, String input) {
        // Suggests only participants whose isAlive() is false, matching the candidates that
        // reviveCmd accepts.
        Arena arena = context.getOrDefault("arena", null);
        Game game = arena == null ? null : plugin().getGameManager().getGame(arena);
        if (game == null) {
            return List.of();
        }
        return game.getParticipants().stream()
                .filter(p -> !p.isAlive())
                .map(Participant::getName)
                .toList();
    }

    @Command("sg|survivalgames|varo game <arena> revive <player>")
    @CommandDescription("command_game_revive")
    @Permission("sg.admin")
    public void reviveCmd(CommandSender sender, @Argument("arena") Arena arena,
                          @Argument(value = "player", suggestions = "out-players") String name) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        // The checks run in order: the name must resolve, the participant must be out, and only
        // then must the game be RUNNING. A wrong name is therefore reported even when the game is
        // not running.
        Participant participant = game.findParticipant(name);
        if (participant == null) {
            send(sender, LangText.PLAYER_NOT_FOUND);
            return;
        }
        if (participant.isAlive()) {
            send(sender, LangText.PLAYER_NOT_OUT, participant.getName());
            return;
        }
        if (game.getState() != GameState.RUNNING) {
            send(sender, LangText.NOT_RUNNING);
            return;
        }
        game.revive(participant);
        game.broadcast(LangText.PLAYER_REVIVED, participant.getName());
        // the broadcast already went to the game's members — chat it as well only when that missed the sender
        if (!(sender instanceof Player player) || !game.isMember(player)) {
            send(sender, LangText.PLAYER_REVIVED, participant.getName());
        }
    }

    @Command("sg|survivalgames|varo game <arena> deathmatch")
    @CommandDescription("command_game_deathmatch")
    @Permission("sg.admin")
    public void deathmatchCmd(CommandSender sender, @Argument("arena") Arena arena) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        // Deathmatch is only available to RoundGame instances; other games get the
        // survival-games-only notice.
        if (!(game instanceof RoundGame round)) {
            send(sender, LangText.ONLY_SURVIVAL_GAMES);
            return;
        }
        // Refused when the round is not RUNNING or is already in its final phase; both cases share
        // the NOT_RUNNING message.
        if (round.getState() != GameState.RUNNING || round.isFinalPhase()) {
            send(sender, LangText.NOT_RUNNING);
            return;
        }
        round.startDeathmatch();
    }

    // ── Quell ────────────────────────────────────────────────────────────────────

    @Suggestions("quell-rules")
    public List<String> quellRules(CommandContext<CommandSender> context, String input) {
        // Returns every rule name with no filtering by input.
        return plugin().getQuell().getRules();
    }

    @Command("sg|survivalgames|varo game <arena> quell [rule]")
    @CommandDescription("command_game_quell")
    @Permission("sg.admin")
    public void quellCmd(CommandSender sender, @Argument("arena") Arena arena,
                         @Argument(value = "rule", suggestions = "quell-rules") @Nullable String rule) {
        // Checks the arena type rather than a game, so a rule can be chosen for the next game
        // while no game exists.
        if (arena.getType() != GameType.SURVIVAL_GAMES) {
            send(sender, LangText.ONLY_SURVIVAL_GAMES);
            return;
        }
        Quell quell = plugin().getQuell();
        if (rule == null) {
            send(sender, LangText.QUELL_RULES, String.join(", ", quell.getRules()));
            return;
        }
        // From here on the name returned by find is used, not the raw input. Null means no rule
        // matched, and the reply lists all the rules.
        String name = quell.find(rule);
        if (name == null) {
            send(sender, LangText.QUELL_UNKNOWN_RULE, rule, String.join(", ", quell.getRules()));
            return;
        }
        Game game = plugin().getGameManager().getGame(arena);
        // A null game fails the instanceof test and falls to the else branch, as does a
        // SurvivalGame that has left LOBBY.
        if (game instanceof SurvivalGame sg && sg.getState() == GameState.LOBBY) {
            // the game exists but has not started yet — set the rule on it directly
            sg.setQuell(name);
            send(sender, LangText.QUELL_SET, arena.getName(), Quell.describe(name));
        } else {
            // otherwise the rule is chosen for the arena's next game
            quell.choose(arena, name);
            send(sender, LangText.QUELL_SET_NEXT, arena.getName(), Quell.describe(name));
        }
    }

    // ── Arena events ─────────────────────────────────────────────────────────────

    @Suggestions("arena-events")
    public List<String> arenaEvents(CommandContext<CommandSender> context, String input) {
        // Keys follow the declaration order of the Event enum.
        return Stream.of(ArenaEvents.Event.values()).map(ArenaEvents.Event::getKey).toList();
    }

    @Command("sg|survivalgames|varo game <arena> event <event>")
    @CommandDescription("command_game_event")
    @Permission("sg.admin")
    public void eventCmd(CommandSender sender, @Argument("arena") Arena arena,
                         @Argument(value = "event", suggestions = "arena-events") String name) {
        Game game = game(sender, arena);
        if (game == null) {
            return;
        }
        // An unknown name gives null, which is reported back as typed.
        ArenaEvents.Event event = ArenaEvents.Event.parse(name);
        if (event == null) {
            send(sender, LangText.ARENA_EVENT_UNKNOWN, name);
        } else if (!plugin().getArenaEvents().start(game, event)) {
            send(sender, LangText.NOT_RUNNING);
        } else if (!(sender instanceof Player player) || !game.isMember(player)) {
            // confirm only to senders outside the game
            send(sender, LangText.ARENA_EVENT_STARTED, event.getKey(), arena.getName());
        }
    }

    // ── Varo — strikes ───────────────────────────────────────────────────────────

    /** The Varo in {@code arena}, or a notice and {@code null}. */
    @Nullable
    private static VaroGame varo(CommandSender sender, Arena arena) {
        // When the game is null, game() has already sent its notice and the cast below returns
        // null. A game of another type gets ONLY_VARO instead, so callers only test for null.
        Game game = game(sender, arena);
        if (game != null && !(game instanceof VaroGame)) {
            send(sender, LangText.ONLY_VARO);
            return null;
        }
        return (VaroGame) game;
    }

    @Suggestions("participants")
    public List<String> participants(CommandContext<CommandSender> context, String input) {
        Arena arena = context.getOrDefault("arena", null);
        Game game = arena == null ? null : plugin().getGameManager().getGame(arena);
        if (game == null) {
            return List.of();
        }
        // Unlike out-players, this lists every participant, alive or out.
        return game.getParticipants().stream().map(Participant::getName).toList();
    }

    @Command("sg|survivalgames|varo game <arena> strike <player> [reason]")
    @CommandDescription("command_game_strike")
    @Permission("sg.admin")
    public void strikeCmd(CommandSender sender, @Argument("arena") Arena arena,
                          @Argument(value = "player", suggestions = "participants") String name,
                          @Argument("reason") @Greedy @Nullable String reason) {
        VaroGame varo = varo(sender, arena);
        if (varo == null) {
            return;
        }
        // The participant lookup comes before the RUNNING check, so an unknown name is reported
        // even on a stopped game.
        Participant participant = varo.findParticipant(name);
        if (participant == null) {
            send(sender, LangText.PLAYER_NOT_FOUND);
            return;
        }
        if (varo.getState() != GameState.RUNNING) {
            send(sender, LangText.NOT_RUNNING);
            return;
        }
        // A missing or blank reason is replaced by the STRIKE_NO_REASON text; otherwise only
        // surrounding spaces are removed, e.g. "  griefing " becomes "griefing".
        String text = reason == null || reason.isBlank() ? I.plain(LangText.STRIKE_NO_REASON) : reason.trim();
        // The number returned by strike is shown in the confirmation along with the reason text
        // that was stored.
        int number = varo.strike(participant, text, sender.getName());
        // confirm only to senders that are neither participants nor members of the game
        if (!(sender instanceof Player player) || (varo.getParticipant(player.getUniqueId()) == null && !varo.isMember(player))) {
            send(sender, LangText.STRIKE_GIVEN, participant.getName(), number, text);
        }
    }

    @Command("sg|survivalgames|varo game <arena> unstrike <player>")
    @CommandDescription("command_game_unstrike")
    @Permission("sg.admin")
    public void unstrikeCmd(CommandSender sender, @Argument("arena") Arena arena,
                            @Argument(value = "player", suggestions = "participants") String name) {
        VaroGame varo = varo(sender, arena);
        if (varo == null) {
            return;
        }
        Participant participant = varo.findParticipant(name);
        if (participant == null) {
            send(sender, LangText.PLAYER_NOT_FOUND);
        } else if (varo.removeStrike(participant) == null) {
            send(sender, LangText.NO_STRIKE_TO_REMOVE, participant.getName());
        } else {
            // The count is read after the removal, so it reflects the remaining strikes.
            send(sender, LangText.STRIKE_REMOVED, participant.getName(), participant.getStrikes().size());
        }
    }

    @Command("sg|survivalgames|varo game <arena> strikes [player]")
    @CommandDescription("command_game_strikes")
    @Permission("sg.admin")
    public void strikesCmd(CommandSender sender, @Argument("arena") Arena arena,
                           @Argument(value = "player", suggestions = "participants") @Nullable String name) {
        VaroGame varo = varo(sender, arena);
        if (varo == null) {
            return;
        }
        // With a player name the details come from CommandSurvivalGames.showStrikes; without one,
        // only participants with at least one strike are listed, each with a count.
        if (name != null) {
            Participant participant = varo.findParticipant(name);
            if (participant == null) {
                send(sender, LangText.PLAYER_NOT_FOUND);
            } else {
                CommandSurvivalGames.showStrikes(sender, participant);
            }
            return;
        }
        List<Participant> struck = varo.getParticipants().stream().filter(p -> !p.getStrikes().isEmpty()).toList();
        if (struck.isEmpty()) {
            send(sender, LangText.NO_STRIKES, arena.getName());
            return;
        }
        sender.sendMessage(I.i18n(LangText.STRIKES_LIST_TITLE, arena.getName()));
        for (Participant participant : struck) {
            sender.sendMessage(I.i18n(LangText.STRIKES_LIST_ENTRY,
                    participant.getName(), participant.getStrikes().size(), arena.getName()));
        }
    }

    // ── Teams ────────────────────────────────────────────────────────────────────

    @Command("sg|survivalgames|varo game <arena> teams")
    @CommandDescription("command_game_teams")
    @Permission("sg.admin")
    public void teamsCmd(CommandSender sender, @Argument("arena") Arena arena) {
        Game game = game(sender, arena);
        if (game != null) {
            // A missing game is already reported by game(), so nothing else is sent.
            CommandTeam.list(sender, game);
        }
    }

    /** Whether teams may still be changed — only in the lobby; otherwise a notice. */
    private static boolean checkLobby(CommandSender sender, Game game) {
        // Every team command except the listing goes through this check after finding the game.
        if (game.getState() == GameState.LOBBY) {
            return true;
        }
        send(sender, LangText.TEAMS_LOCKED);
        return false;
    }

    @Command("sg|survivalgames|varo game <arena> team create <name> [color]")
    @CommandDescription("command_game_team_create")
    @Permission("sg.admin")
    public void teamCreateCmd(CommandSender sender, @Argument("arena") Arena arena,
                              @Argument("name") String name,
                              @Argument(value = "color", suggestions = "team-colors") @Nullable String colorName) {
        Game game = game(sender, arena);
        if (game == null || !checkLobby(sender, game)) {
            return;
        }
        // When the color is omitted, the error below never fires, whatever parseColor returns. A
        // given name that doesn't parse is rejected before the team name is checked.
        NamedTextColor color = Teams.parseColor(colorName);
        if (colorName != null && color == null) {
            send(sender, LangText.INVALID_COLOR, colorName);
            return;
        }
        // The whole name must match the Teams.NAME pattern, not just part of it.
        if (!Teams.NAME.matcher(name).matches()) {
            send(sender, LangText.TEAM_NAME_INVALID);
            return;
        }
        // A null result is reported as an existing team of that name.
        GameTeam team = game.createTeam(name, color);
        if (team == null) {
            send(sender, LangText.TEAM_EXISTS, name);
            return;
        }
        send(sender, LangText.TEAM_CREATED_ADMIN, team.getDisplayName(), arena.getName(), team.getName());
    }

    @Command("sg|survivalgames|varo game <arena> team add <team> <player>")
    @CommandDescription("command_game_team_add")
    @Permission("sg.admin")
    public void teamAddCmd(CommandSender sender, @Argument("arena") Arena arena,
                           @Argument("team") GameTeam team, @Argument("player") String name) {
        Game game = game(sender, arena);
        if (game == null || !checkLobby(sender, game)) {
            return;
        }
        // a participant by name, an online player, or a player in the server's cache
        Participant participant = game.findParticipant(name);
        UUID uuid;
        String playerName;
        if (participant != null) {
            uuid = participant.getUuid();
            playerName = participant.getName();
        } else {
            Player online = Bukkit.getPlayerExact(name);
            // getOfflinePlayerIfCached only consults the server's local cache and returns null for
            // unknown names, so no remote lookup is made.
            OfflinePlayer player = online != null ? online : Bukkit.getOfflinePlayerIfCached(name);
            // A cached player without a name cannot be shown in the messages, so it is treated as
            // not found.
            if (player == null || player.getName() == null) {
                send(sender, LangText.PLAYER_NOT_FOUND);
                return;
            }
            uuid = player.getUniqueId();
            playerName = player.getName();
        }
        // A false result from addToTeam is reported as the player not being in this game.
        if (!game.addToTeam(uuid, playerName, team)) {
            send(sender, LangText.PLAYER_NOT_IN_GAME, playerName, arena.getName());
            return;
        }
        send(sender, LangText.TEAM_PLAYER_ADDED, playerName, team.getDisplayName());
    }

    @Command("sg|survivalgames|varo game <arena> team remove <player>")
    @CommandDescription("command_game_team_remove")
    @Permission("sg.admin")
    public void teamRemoveCmd(CommandSender sender, @Argument("arena") Arena arena,
                              @Argument("player") String name) {
        Game game = game(sender, arena);
        if (game == null || !checkLobby(sender, game)) {
            return;
        }
        Participant participant = game.findParticipant(name);
        // An unknown name and a participant without a team both leave team null, so both get the
        // same not-in-team message.
        GameTeam team = participant == null ? null : game.leaveTeam(participant.getUuid());
        if (team == null) {
            send(sender, LangText.PLAYER_NOT_IN_TEAM, name);
            return;
        }
        // participant is non-null here, because team can only be non-null when the lookup above
        // found someone.
        send(sender, LangText.TEAM_PLAYER_REMOVED, participant.getName(), team.getDisplayName());
    }

    @Command("sg|survivalgames|varo game <arena> team delete <team>")
    @CommandDescription("command_game_team_delete")
    @Permission("sg.admin")
    public void teamDeleteCmd(CommandSender sender, @Argument("arena") Arena arena,
                              @Argument("team") GameTeam team) {
        Game game = game(sender, arena);
        if (game == null || !checkLobby(sender, game)) {
            return;
        }
        // The team argument is already a parsed GameTeam. No result is checked, so the deletion is
        // always confirmed.
        game.deleteTeam(team);
        send(sender, LangText.TEAM_DELETED, team.getDisplayName());
    }
}
