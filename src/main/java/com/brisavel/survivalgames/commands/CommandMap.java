/*
 * Admin commands for inspecting and trimming world folders under the maps folder. list reports
 * each map's size in megabytes and whether the lobby or which arenas use it. trim works on a map
 * that is neither being edited nor already trimming. It gathers the areas in use, then either
 * analyses what could be removed or, with --confirm, writes a timestamped zip backup and trims.
 * The shared ArenaManager's trimming flag is set before the file job and cleared on the server
 * thread when the job ends. report() then turns the result into messages.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.ArenaManager;
import com.brisavel.survivalgames.arena.MapTrimmer;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Flag;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * /survivalgames map list
 * /survivalgames map trim &lt;map&gt; [--confirm]
 * </pre>
 */
@Permission("sg.admin")
public class CommandMap {

    static final String MAP = "sg|survivalgames|varo map";

    /**
     * The timestamp appended to backup names uses only digits, dashes and one underscore. A map
     * named arena1 is saved as arena1_ followed by the timestamp and ".zip".
     */
    private static final DateTimeFormatter BACKUP_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private static ArenaManager arenas() {
        return SurvivalGames.getInstance().getArenaManager();
    }

    private static void send(CommandSender sender, LangText message, Object... arguments) {
        sender.sendMessage(I.prefixed(sender, message, arguments));
    }

    private static long megabytes(long bytes) {
        // Divides by 1,048,576 as a double and rounds half up. 1,572,864 bytes gives 2, and
        // 500,000 bytes gives 0.
        return Math.round(bytes / (1024d * 1024d));
    }

    /**
     * Warns the sender if the map counts as large.
     */
    static void warnIfLarge(CommandSender sender, String map) {
        long size = arenas().getLargeMapSize(new File(FileManager.getMapsFolder(), map));
        // Only a positive size from getLargeMapSize counts as large, and that size is placed in
        // the warning.
        if (size > 0) send(sender, LangText.MAP_LARGE, map, size);
    }

    @Command(MAP + " list")
    @CommandDescription("command_map_list")
    public void listCmd(CommandSender sender) {
        List<String> names = arenas().getMapNames();
        if (names.isEmpty()) {
            send(sender, LangText.NO_MAPS);
            return;
        }
        sender.sendMessage(I.i18n(LangText.MAP_LIST_TITLE, names.size()));
        for (String name : names) {
            File map = new File(FileManager.getMapsFolder(), name);
            List<Component> usage = new ArrayList<>();
            if (arenas().isLobbyMap(map)) usage.add(I.i18n(LangText.MAP_USAGE_LOBBY));
            List<String> arenaNames = arenas().getArenasOf(map).stream().map(Arena::getName).toList();
            if (!arenaNames.isEmpty()) usage.add(I.i18n(LangText.MAP_USAGE_ARENAS, String.join(", ", arenaNames)));
            // A map used neither as the lobby nor by any arena gets the "none" text, so the usage
            // column is never blank.
            if (usage.isEmpty()) usage.add(I.i18n(LangText.MAP_USAGE_NONE));
            sender.sendMessage(I.i18n(LangText.MAP_LIST_ENTRY, name, megabytes(arenas().getMapSize(map)),
                    Component.join(JoinConfiguration.commas(true), usage)));
        }
    }

    @Command(MAP + " trim <map>")
    @CommandDescription("command_map_trim")
    public void trimCmd(CommandSender sender, @Argument(value = "map", suggestions = "maps") String name, @Flag("confirm") boolean confirm) {
        // The checks run in order (exists, not being edited, not already trimming), and the first
        // failure ends the command.
        if (!arenas().isMap(name)) {
            send(sender, LangText.MAP_MISSING, name);
            return;
        }
        File map = new File(FileManager.getMapsFolder(), name);
        if (arenas().isEdited(map)) {
            send(sender, LangText.MAP_TRIM_EDITED, name);
            return;
        }
        if (arenas().isTrimming(map)) {
            send(sender, LangText.MAP_TRIM_BUSY, name);
            return;
        }
        // The used areas are collected on the calling thread before the job starts, and the job
        // only reads this list.
        List<MapTrimmer.Area> areas = arenas().getUsedAreas(map);
        // Without --confirm the map is only analysed; with it, a backup is written and the map trimmed.
        File backup = confirm
                ? new File(FileManager.getPluginFolder(), "backups/maps/" + name + "_" + LocalDateTime.now().format(BACKUP_NAME) + ".zip")
                : null;
        send(sender, confirm ? LangText.MAP_TRIM_RUNNING : LangText.MAP_TRIM_CHECKING, name);
        // The AtomicReference carries the result from the file-job thread to the completion
        // callback.
        AtomicReference<MapTrimmer.Result> result = new AtomicReference<>();
        // The flag is set before the job is queued and cleared in the callback on both success and
        // failure. Until then, isTrimming above rejects a second trim of the same map.
        arenas().setTrimming(map, true);
        // The file work runs off the server thread; the report is sent back on it.
        FileJobs.run(() -> {
            try {
                result.set(backup == null ? MapTrimmer.analyse(map, areas) : MapTrimmer.trim(map, areas, backup));
            } catch (IOException ex) {
                // The IOException is wrapped unchecked because the job lambda can't throw it. It
                // then arrives as the failure in whenComplete.
                throw new IllegalStateException(ex);
            }
        }, map).whenComplete((done, failure) -> FileJobs.onServerThread(() -> {
            arenas().setTrimming(map, false);
            if (failure != null) {
                Debug.warn("Couldn't trim map '" + name + "'", failure);
                // "-" stands in the backup slot when only analysing, since no backup file was
                // made.
                send(sender, LangText.MAP_TRIM_FAILED, name, backup == null ? "-" : relative(backup));
                // A failed confirmed run still calls mapChanged, just as a successful trim does in
                // report. A failed analysis does not.
                if (backup != null) arenas().mapChanged(map);
                return;
            }
            report(sender, name, result.get(), areas, backup);
        }));
    }

    private static String relative(File backup) {
        // The path shown to the sender starts at plugins/ and names only the plugin folder and the
        // backup file.
        return "plugins/" + FileManager.getPluginFolder().getName() + "/backups/maps/" + backup.getName();
    }

    private static void report(CommandSender sender, String name, MapTrimmer.Result result, @Nullable List<MapTrimmer.Area> areas, @Nullable File backup) {
        // A total of 0 means nothing to remove. This is reported the same way with or without
        // --confirm, and mapChanged is not called.
        if (result.total() == 0) {
            send(sender, LangText.MAP_TRIM_NOTHING, name, megabytes(result.size()), result.chunks());
            return;
        }
        // For a confirmed trim, mapChanged runs before the size is measured again, so the message
        // shows the size before (result.size()) and after the trim.
        if (backup != null) {
            File map = new File(FileManager.getMapsFolder(), name);
            arenas().mapChanged(map);
            send(sender, LangText.MAP_TRIM_DONE, name, result.total(), megabytes(result.size()),
                    megabytes(arenas().getMapSize(map)), relative(backup));
            return;
        }
        send(sender, LangText.MAP_TRIM_RESULT, name, megabytes(result.size()), result.chunks(), result.empty(), result.outside(), megabytes(result.removed()));
        if (result.voided()) send(sender, LangText.MAP_TRIM_VOID_NOTE);
        // The border note appears only when areas were given and some chunks lie outside them, and
        // it quotes the trim margin.
        if (areas != null && result.outside() > 0) send(sender, LangText.MAP_TRIM_BORDER_NOTE, ArenaManager.getTrimMargin());
        // An analysis always ends by telling the sender how to confirm.
        send(sender, LangText.MAP_TRIM_CONFIRM, name);
    }
}
