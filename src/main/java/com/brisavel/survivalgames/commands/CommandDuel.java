/*
 * Cloud-annotated handlers for the duel subcommands, each forwarding to the plugin's Duels
 * instance. Only the challenge handler resolves a player itself; accept and deny pass the typed
 * name on unchanged.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Duels;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The commands for duels.
 */
public class CommandDuel {

    private static final String DUEL = "sg|survivalgames|varo duel";

    /**
     * The Duels instance is fetched through the plugin on every call instead of being kept in a
     * field.
     */
    private static Duels duels() {
        return SurvivalGames.getInstance().getDuels();
    }

    /**
     * Challenges another player to a duel, or joins the queue when no player
     * is given.
     */
    @Command(DUEL + " [player] [kit]")
    @CommandDescription("command_duel")
    public void duelCmd(final Player sender, @Argument(value = "player", suggestions = "online-players") @Nullable final String target, @Argument(value = "kit", suggestions = "kits") @Nullable final String kit) {
        // With no player given, the sender is queued; the kit can only follow a player, so it
        // plays no part on this path.
        if (target == null) {
            duels().queue(sender);
            return;
        }
        // getPlayerExact matches only the full name of an online player, so a partial name ends
        // here with PLAYER_NOT_FOUND; the kit may still be null and is passed on as it is.
        final Player opponent = Bukkit.getPlayerExact(target);
        if (opponent == null) {
            sender.sendMessage(I.prefixed(sender, LangText.PLAYER_NOT_FOUND));
            return;
        }
        duels().challenge(sender, opponent, kit);
    }

    /**
     * Accepts a duel request.
     */
    @Command(DUEL + " accept <player>")
    @CommandDescription("command_duel_accept")
    public void acceptCmd(final Player sender, @Argument("player") final String target) {
        // The name is handed over exactly as typed, and matching it to a pending request is up to
        // Duels.accept.
        duels().accept(sender, target);
    }

    /**
     * Denies a duel request.
     */
    @Command(DUEL + " deny <player>")
    @CommandDescription("command_duel_deny")
    public void denyCmd(final Player sender, @Argument("player") final String target) {
        duels().deny(sender, target);
    }

}
