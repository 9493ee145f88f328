/*
 * Admin commands for placing, removing and listing stat leaderboards, with the class-level
 * sg.admin permission covering every subcommand. create parses the stat and an optional game type,
 * refuses while stats are disabled, and hands a Board to the shared Leaderboards module as a
 * hologram above the player's block. remove deletes the hologram nearest the player. list prints
 * both holograms and top signs. Leaderboards is fetched from the plugin instance each time a
 * handler runs.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.stats.Leaderboards;
import com.brisavel.survivalgames.stats.Stat;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * /survivalgames leaderboard create &lt;stat&gt; [type]
 * /survivalgames leaderboard remove
 * /survivalgames leaderboard list
 * </pre>
 */
@Permission("sg.admin")
public class CommandLeaderboard {

    private static final String LEADERBOARD = "sg|survivalgames|varo leaderboard";

    private static Leaderboards leaderboards() {
        return SurvivalGames.getInstance().getLeaderboards();
    }

    @Command(LEADERBOARD + " create <stat> [type]")
    @CommandDescription("command_leaderboard_create")
    public void createCmd(Player p, @Argument(value = "stat", suggestions = "stats") String statName, @Argument(value = "type", suggestions = "game-types") @Nullable String typeName) {
        // An unknown stat is answered with every valid key joined by ", ", so the sender sees the
        // accepted spellings.
        Stat stat = Stat.parse(statName);
        if (stat == null) {
            p.sendMessage(I.prefixed(p, LangText.UNKNOWN_STAT, statName, String.join(", ", Stat.keys())));
            return;
        }
        // The type is optional, so two cases must be told apart. "create kills" leaves type null
        // and carries on, while "create kills foo" with an unknown foo also yields null but is
        // rejected by the next check.
        GameType type = typeName == null ? null : GameType.parse(typeName);
        if (typeName != null && type == null) {
            p.sendMessage(I.prefixed(p, LangText.UNKNOWN_GAME_TYPE, typeName, String.join(", ", GameType.keys())));
            return;
        }
        // Stat and type are checked first, so a mistyped name is reported even while stats are
        // disabled.
        if (!SurvivalGames.getInstance().getStats().isEnabled()) {
            p.sendMessage(I.prefixed(p, LangText.STATS_DISABLED));
            return;
        }
        // Centred on the player's block, one block above it.
        Location at = p.getLocation().toBlockLocation().add(0.5, 1, 0.5);
        Leaderboards.Hologram holo = leaderboards().create(at, new Leaderboards.Board(stat, type));
        p.sendMessage(I.prefixed(p, LangText.LEADERBOARD_CREATED, holo.board().getDisplayName()));
    }

    @Command(LEADERBOARD + " remove")
    @CommandDescription("command_leaderboard_remove")
    public void removeCmd(Player p) {
        // A null return from removeNearest picks the none-nearby message instead of the removed
        // one.
        Leaderboards.Hologram removed = leaderboards().removeNearest(p.getLocation());
        p.sendMessage(I.prefixed(p, removed == null ? LangText.LEADERBOARD_NONE_NEARBY : LangText.LEADERBOARD_REMOVED));
    }

    @Command(LEADERBOARD + " list")
    @CommandDescription("command_leaderboard_list")
    public void listCmd(CommandSender s) {
        List<Leaderboards.Hologram> holograms = leaderboards().getHolograms();
        List<Leaderboards.TopSign> signs = leaderboards().getSigns();
        // The empty message is sent only when there are neither holograms nor signs. Otherwise the
        // title is followed by all holograms and then all signs.
        if (holograms.isEmpty() && signs.isEmpty()) {
            s.sendMessage(I.prefixed(s, LangText.LEADERBOARD_LIST_EMPTY));
            return;
        }
        s.sendMessage(I.i18n(LangText.LEADERBOARD_LIST_TITLE));
        for (Leaderboards.Hologram holo : holograms) {
            // Hologram coordinates are cast to int, which truncates toward zero: -12.5 shows as
            // -12 and 64.9 as 64.
            s.sendMessage(I.i18n(LangText.LEADERBOARD_LIST_HOLOGRAM, holo.board().getDisplayName(),
                    holo.world() + " " + (int) holo.x() + " " + (int) holo.y() + " " + (int) holo.z()));
        }
        for (Leaderboards.TopSign sign : signs) {
            // Sign lines also carry the sign's rank, and their coordinates are printed without a
            // cast.
            s.sendMessage(I.i18n(LangText.LEADERBOARD_LIST_SIGN, sign.rank(), sign.board().getDisplayName(),
                    sign.world() + " " + sign.x() + " " + sign.y() + " " + sign.z()));
        }
    }
}
