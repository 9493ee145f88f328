/*
 * Shows the current stats season with the top three players for the configured ranking stat, or
 * the stored top list of an earlier season. Admins can end the current season, but only with an
 * explicit confirm flag. Both season commands stop early when stats are disabled. The cosmetics
 * command only opens the cosmetics menu.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Flag;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.stats.PlayerStats;
import com.brisavel.survivalgames.stats.Seasons;
import com.brisavel.survivalgames.stats.Stat;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Stats-Saisons: Reset der Statistiken (siehe {@link Seasons}).
 */
public class CommandSeason {

    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    /**
     * Carries no Permission annotation, unlike the end command below.
     */
    @Command("sg|survivalgames|varo season [number]")
    @CommandDescription("command_season")
    public void seasonCmd(CommandSender sender, @Argument("number") @Nullable Integer number) {
        Seasons seasons = plugin().getSeasons();
        if (!plugin().getStats().isEnabled()) {
            sender.sendMessage(I.prefixed(sender, LangText.STATS_DISABLED));
            return;
        }
        Stat ranking = seasons.getRanking();
        // Asking for the current season number falls through to the live view. Example: during
        // season 4, "season 4" shows live stats while "season 3" reads the stored list.
        if (number != null && number != seasons.getNumber()) {
            List<Seasons.Entry> top = seasons.getTop(number, ranking);
            // A null list means the season number is unknown; an empty list means a known season
            // with no entries, which ends with STATS_NONE below.
            if (top == null) {
                sender.sendMessage(I.prefixed(sender, LangText.SEASON_UNKNOWN, number));
                return;
            }
            sender.sendMessage(I.i18n(LangText.SEASON_PAST_TITLE, number, I.i18n(ranking.getDisplayName()),
                    CommandSurvivalGames.formatDate(seasons.getEnded(number))));
            // Places are 1-based, so entry place-1 of the list is printed for each place.
            for (int place = 1; place <= top.size(); place++) {
                sender.sendMessage(I.i18n(LangText.SEASON_ENTRY, place, top.get(place - 1).name(), top.get(place - 1).value()));
            }
            if (top.isEmpty()) {
                sender.sendMessage(I.i18n(LangText.STATS_NONE));
            }
            return;
        }
        long started = seasons.getStarted();
        sender.sendMessage(I.i18n(LangText.SEASON_TITLE, seasons.getNumber(), I.i18n(ranking.getDisplayName())));
        // A start time of zero or less prints no "since" line.
        if (started > 0) {
            sender.sendMessage(I.i18n(LangText.SEASON_SINCE, CommandSurvivalGames.formatDate(started)));
        }
        List<PlayerStats> top = plugin().getStats().getTop(ranking);
        // The live view prints at most three places, even when more players have stats.
        for (int place = 1; place <= Math.min(3, top.size()); place++) {
            sender.sendMessage(I.i18n(LangText.SEASON_ENTRY, place, top.get(place - 1).name(), top.get(place - 1).get(ranking)));
        }
        Set<Integer> past = seasons.getPast();
        if (!past.isEmpty()) {
            Component list = Component.empty();
            for (int season : past) {
                // Each past season becomes a clickable [n] tag that runs "/sg season n" to open
                // that season's list.
                list = list.append(I.text("<yellow><run:\"/sg season " + season + "\">[" + season + "]</run> "));
            }
            sender.sendMessage(I.i18n(LangText.SEASON_PAST, list));
        }
        // The hint about ending a season is shown only to senders with sg.admin.
        if (sender.hasPermission("sg.admin")) {
            sender.sendMessage(I.i18n(LangText.SEASON_END_HINT));
        }
    }

    @Command("sg|survivalgames|varo season end")
    @CommandDescription("command_season_end")
    @Permission("sg.admin")
    public void endCmd(CommandSender sender, @Flag("confirm") boolean confirm) {
        if (!plugin().getStats().isEnabled()) {
            sender.sendMessage(I.prefixed(sender, LangText.STATS_DISABLED));
            return;
        }
        // Without the confirm flag nothing changes. The command only shows the current season
        // number and the configured stats.seasons.reset entries, or "-" when that list is empty.
        if (!confirm) {
            List<String> reset = plugin().getFileManager().getConfigFile().getData()
                    .getStringList("stats.seasons.reset");
            sender.sendMessage(I.prefixed(sender, LangText.SEASON_END_CONFIRM,
                    plugin().getSeasons().getNumber(), reset.isEmpty() ? "-" : String.join(", ", reset)));
            return;
        }
        plugin().getSeasons().end(sender);
    }

    @Command("sg|survivalgames|varo cosmetics")
    @CommandDescription("command_cosmetics")
    public void cosmeticsCmd(Player player) {
        plugin().getCosmetics().openMenu(player);
    }

}
