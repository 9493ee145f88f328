/*
 * Registers the replay subcommands under the sg, survivalgames and varo roots and forwards each
 * one to the Replays instance, which is fetched from the plugin on every call. Commands that steer
 * a running playback first resolve the player's Playback through watching, which also tells the
 * player when nothing is being watched. Only then do they hand off to ReplayControls or
 * ReplayMenus. Three suggestion providers feed tab completion with replay ids, speeds and actor
 * names, and the free text for speed and time is parsed here before it reaches the controls.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;
import com.brisavel.survivalgames.replay.Playback;
import com.brisavel.survivalgames.replay.Recording;
import com.brisavel.survivalgames.replay.ReplayControls;
import com.brisavel.survivalgames.replay.ReplayMenus;
import com.brisavel.survivalgames.replay.Replays;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Zuschauen, Abspielen und Steuern von aufgezeichneten Partien (siehe {@link Replays}).
 */
public class CommandReplay {

    /**
     * Pipe-separated root aliases; every command path below is built by appending a subcommand to
     * this string.
     */
    private static final String REPLAY = "sg|survivalgames|varo replay";
    /**
     * Upper bound on printed entries, applied after the arena and canWatch filters so replays the
     * sender may not see do not use up slots.
     */
    private static final int LIST_SIZE = 15;

    private static Replays replays() {
        return SurvivalGames.getInstance().getReplays();
    }

    /**
     * Returns null after already messaging the player, so callers only need to return when the
     * result is null.
     */
    private static @Nullable Playback watching(Player player) {
        Playback playback = replays().getPlayback(player);
        if (playback == null) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_NOT_WATCHING));
        }
        return playback;
    }

    @Suggestions("replays")
    public List<String> replayIds(CommandContext<CommandSender> context, String input) {
        // Offers only ids that pass the same canWatch check as the list command; the typed input
        // is not used to narrow the result here.
        return replays().list().stream()
                .filter(info -> replays().canWatch(context.sender(), info))
                .map(Recording.Info::id)
                .toList();
    }

    @Suggestions("replay-speeds")
    public List<String> speeds(CommandContext<CommandSender> context, String input) {
        // speedCmd strips an "x" and turns a comma into a dot before parsing, so the text of these
        // suggestions can be typed back.
        return Playback.SPEEDS.stream().map(Playback::formatSpeed).toList();
    }

    @Suggestions("replay-players")
    public List<String> players(CommandContext<CommandSender> context, String input) {
        // Console senders and players without a running playback get no names; otherwise the names
        // of the actors currently present are offered.
        if (context.sender() instanceof Player player) {
            Playback playback = replays().getPlayback(player);
            return playback == null ? List.of() : playback.getPresent().stream().map(Recording.Actor::name).toList();
        }
        return List.of();
    }

    @Command(REPLAY)
    @CommandDescription("command_replay")
    @Permission("sg.replay")
    public void replayCmd(Player player) {
        // With no arguments the command opens the controls menu during a playback and the replay
        // list otherwise.
        Playback playback = replays().getPlayback(player);
        if (playback != null) {
            ReplayMenus.openControls(player, playback);
        } else {
            ReplayMenus.openList(player);
        }
    }

    @Command(REPLAY + " list [arena]")
    @CommandDescription("command_replay_list")
    @Permission("sg.replay")
    public void listCmd(CommandSender sender, @Argument("arena") @Nullable String arena) {
        // Example: arena "forest" keeps a replay recorded in "Forest" because of equalsIgnoreCase,
        // and an omitted arena keeps every replay.
        List<Recording.Info> list = replays().list().stream()
                .filter(info -> arena == null || info.arena().equalsIgnoreCase(arena))
                .filter(info -> replays().canWatch(sender, info))
                .limit(LIST_SIZE)
                .toList();
        if (list.isEmpty()) {
            sender.sendMessage(I.prefixed(sender, LangText.REPLAY_LIST_EMPTY));
            return;
        }
        // The title and entries go through I.i18n without the sender, unlike the prefixed
        // messages.
        sender.sendMessage(I.i18n(LangText.REPLAY_LIST_TITLE));
        for (Recording.Info info : list) {
            sender.sendMessage(I.i18n(LangText.REPLAY_LIST_ENTRY,
                    info.id(),
                    Replays.describe(info),
                    CommandSurvivalGames.formatDate(info.start()),
                    Game.formatTime(info.seconds()),
                    info.actors().size()));
        }
    }

    @Command(REPLAY + " play <id>")
    @CommandDescription("command_replay_play")
    @Permission("sg.replay")
    public void playCmd(Player player, @Argument(value = "id", suggestions = "replays") String id) {
        // No lookup or permission check happens here before the id is handed to Replays.watch.
        replays().watch(player, id);
    }

    @Command(REPLAY + " pause")
    @CommandDescription("command_replay_pause")
    @Permission("sg.replay")
    public void pauseCmd(Player player) {
        Playback playback = watching(player);
        if (playback != null) {
            ReplayControls.pause(player, playback);
        }
    }

    @Command(REPLAY + " speed <speed>")
    @CommandDescription("command_replay_speed")
    @Permission("sg.replay")
    public void speedCmd(Player player, @Argument(value = "speed", suggestions = "replay-speeds") String text) {
        Playback playback = watching(player);
        if (playback == null) {
            return;
        }
        // Boxed so that null marks both a parse failure and a number that is not one of the
        // allowed speeds.
        Double speed = null;
        try {
            // Example: "1,5x" becomes "1.5" and parses to 1.5. Only a lowercase x is removed, and
            // the value must equal a member of SPEEDS exactly.
            double value = Double.parseDouble(text.replace(',', '.').replace("x", ""));
            if (Playback.SPEEDS.contains(value)) {
                speed = value;
            }
        } catch (NumberFormatException ignored) {
        }
        if (speed == null) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_INVALID_SPEED, text,
                    String.join(", ", Playback.SPEEDS.stream().map(Playback::formatSpeed).toList())));
            return;
        }
        ReplayControls.speed(player, playback, speed);
    }

    @Command(REPLAY + " skip <seconds>")
    @CommandDescription("command_replay_skip")
    @Permission("sg.replay")
    public void skipCmd(Player player, @Argument("seconds") int seconds) {
        Playback playback = watching(player);
        if (playback != null) {
            // The int is passed on unchanged, negative values included.
            ReplayControls.skip(player, playback, seconds);
        }
    }

    @Command(REPLAY + " goto <time>")
    @CommandDescription("command_replay_goto")
    @Permission("sg.replay")
    public void gotoCmd(Player player, @Argument("time") String time) {
        Playback playback = watching(player);
        if (playback == null) {
            return;
        }
        // parseTime returns -1 for every rejected input, so any negative result means the text was
        // invalid.
        int second = parseTime(time);
        if (second < 0) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_INVALID_TIME, time));
            return;
        }
        ReplayControls.jump(player, playback, second);
    }

    /**
     * @param time Spielzeit als Sekunden oder MM:SS
     * @return Sekunden oder -1, wenn die Angabe ungültig ist
     */
    static int parseTime(String time) {
        try {
            // At most one colon is accepted: "90" means 90 seconds and "1:30" means one minute
            // thirty. split drops trailing empty parts, so "1:" yields a single part.
            String[] parts = time.split(":");
            if (parts.length > 2) {
                return -1;
            }
            long seconds = 0;
            for (String part : parts) {
                // parseInt accepts a sign, so "-5" parses and is rejected by the check below. An
                // empty part such as the one in ":30" throws and ends in -1.
                int value = Integer.parseInt(part);
                if (value < 0) {
                    return -1;
                }
                // Example: "2:05" gives 0*60+2 = 2, then 2*60+5 = 125. The long accumulator keeps
                // very large minute values from overflowing.
                seconds = seconds * 60 + value;
            }
            // Clamped to Integer.MAX_VALUE / 40, which is 53687091, before narrowing to int.
            return (int) Math.min(seconds, Integer.MAX_VALUE / 40);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Command(REPLAY + " players")
    @CommandDescription("command_replay_players")
    @Permission("sg.replay")
    public void playersCmd(Player player) {
        Playback playback = watching(player);
        if (playback != null) {
            ReplayMenus.openPlayers(player, playback);
        }
    }

    @Command(REPLAY + " follow <player>")
    @CommandDescription("command_replay_follow")
    @Permission("sg.replay")
    public void followCmd(Player player, @Argument(value = "player", suggestions = "replay-players") String name) {
        Playback playback = watching(player);
        if (playback != null) {
            ReplayControls.follow(player, playback, name);
        }
    }

    @Command(REPLAY + " leave")
    @CommandDescription("command_replay_leave")
    @Permission("sg.replay")
    public void leaveCmd(Player player) {
        // leave reports whether the player was watching, which selects the reply.
        if (replays().leave(player)) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_LEFT));
        } else {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_NOT_WATCHING));
        }
    }

    @Command(REPLAY + " delete <id>")
    @CommandDescription("command_replay_delete")
    @Permission("sg.admin")
    public void deleteCmd(CommandSender sender, @Argument(value = "id", suggestions = "replays") String id) {
        // A missing id is reported as not found. A false from delete on an existing id is reported
        // as in use.
        if (replays().find(id) == null) {
            sender.sendMessage(I.prefixed(sender, LangText.REPLAY_NOT_FOUND, id));
        } else if (replays().delete(id)) {
            sender.sendMessage(I.prefixed(sender, LangText.REPLAY_DELETED, id));
        } else {
            sender.sendMessage(I.prefixed(sender, LangText.REPLAY_IN_USE, id));
        }
    }

}
