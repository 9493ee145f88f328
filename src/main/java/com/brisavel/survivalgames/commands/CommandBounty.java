/*
 * Cloud-annotated handler for the bounty subcommand, which places a bounty, shows one
 * participant's total or lists all totals depending on the arguments given. The game is looked up
 * through the game manager by the sender's UUID. Every path first needs both a game and a positive
 * Bounty.isUsed check. Totals are formatted through the plugin's economy support before display.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.modules.Bounty;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The commands for bounties.
 */
public class CommandBounty {

    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    /**
     * Places a bounty on a player, or lists or inspects them.
     */
    @Command("sg|survivalgames|varo bounty [player] [amount]")
    @CommandDescription("command_bounty")
    public void bountyCmd(final Player sender, @Argument(value = "player", suggestions = "alive-players") @Nullable final String target, @Argument("amount") @Nullable final Double amount) {
        final Game game = plugin().getGameManager().findGame(sender.getUniqueId());
        final Bounty bounty = plugin().getBounty();
        if (game == null || !bounty.isUsed(game)) {
            sender.sendMessage(I.prefixed(sender, game == null ? LangText.NOT_IN_GAME : LangText.BOUNTY_DISABLED));
            return;
        }
        // The amount follows the player in the command syntax, so a null target means neither was
        // given and the listing is shown.
        if (target == null) {
            list(sender, game);
            return;
        }
        final Participant participant = game.findParticipant(target);
        if (participant == null) {
            sender.sendMessage(I.prefixed(sender, LangText.BOUNTY_INVALID_TARGET, target));
            return;
        }
        // A target without an amount only inspects: it prints that participant's total from
        // getTotal and changes nothing.
        if (amount == null) {
            sender.sendMessage(I.prefixed(sender, LangText.BOUNTY_OF, participant.getName(), plugin().getEconomySupport().format(bounty.getTotal(game, participant.getUuid()))));
            return;
        }
        bounty.set(sender, game, participant, amount);
    }

    /**
     * Lists the players with bounties, highest total first.
     */
    private static void list(final CommandSender sender, final Game game) {
        // The outer keys of this map are the players passed to getTotal and getName below; an
        // empty map ends with a single BOUNTY_NONE message and no title.
        final Map<UUID, Map<UUID, Double>> bounties = game.getBounties();
        if (bounties.isEmpty()) {
            sender.sendMessage(I.prefixed(sender, LangText.BOUNTY_NONE));
            return;
        }
        final Bounty bounty = plugin().getBounty();
        sender.sendMessage(I.i18n(LangText.BOUNTY_LIST_TITLE));
        // The comparator is reversed, so the highest total comes first; e.g. totals 50, 200 and
        // 120 print in the order 200, 120, 50.
        bounties.keySet().stream()
                .sorted(Comparator.comparingDouble((UUID uuid) -> bounty.getTotal(game, uuid)).reversed())
                .forEach(target -> sender.sendMessage(I.i18n(
                        LangText.BOUNTY_LIST_ENTRY,
                        game.getName(target),
                        plugin().getEconomySupport().format(bounty.getTotal(game, target)))));
    }

}
