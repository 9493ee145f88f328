/*
 * Cloud-annotated handlers for the bet and ally subcommands, reachable under the sg, survivalgames
 * and varo roots. Both handlers find the sender's game through the user record. They stop with a
 * prefixed message when there is no game or the module's isUsed check fails, and only then look at
 * their arguments. Missing arguments fall back to listings built by the private helpers, while a
 * complete command resolves the typed name to a participant and hands it to Betting or Alliances.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.modules.Alliances;
import com.brisavel.survivalgames.modules.Betting;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The commands for betting and alliances.
 */
public class CommandBet {

    /**
     * The plugin is fetched through getInstance on every call instead of being kept in a field.
     */
    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    /**
     * Bets on a player, or lists the teams and the own bets.
     */
    @Command("sg|survivalgames|varo bet [player] [amount]")
    @CommandDescription("command_bet")
    public void betCmd(final Player sender, @Argument(value = "player", suggestions = "alive-players") @Nullable final String target, @Argument("amount") @Nullable final Double amount) {
        final Game game = plugin().getUser(sender).getGame();
        final Betting betting = plugin().getBetting();
        // The game check comes first, so a player outside any game gets NOT_IN_GAME rather than
        // BET_DISABLED, and the arguments are not looked at until both checks pass.
        if (game == null || !betting.isUsed(game)) {
            sender.sendMessage(I.prefixed(sender, game == null ? LangText.NOT_IN_GAME : LangText.BET_DISABLED));
            return;
        }
        // A bet needs both arguments; giving a player without an amount shows the same listing as
        // giving nothing.
        if (target == null || amount == null) {
            list(sender, game);
            return;
        }
        // A null result means no participant of this game matched the typed name, which is echoed
        // back in the error message.
        final Participant participant = game.findParticipant(target);
        if (participant == null) {
            sender.sendMessage(I.prefixed(sender, LangText.BET_INVALID_TARGET, target));
            return;
        }
        betting.bet(sender, game, participant, amount);
    }

    /**
     * Lists the alive teams with their current odds, ordered by their odds,
     * and the own bets.
     */
    private static void list(final Player player, final Game game) {
        final Betting betting = plugin().getBetting();
        player.sendMessage(I.i18n(LangText.BET_LIST_TITLE));
        // Teams are sorted ascending by their odds, so the lowest odds are listed first; getOdds
        // is called again for each entry to get the displayed value.
        game.getAliveTeams().stream()
                .sorted(Comparator.comparingDouble((GameTeam team) -> betting.getOdds(game, team)))
                .forEach(team -> player.sendMessage(I.i18n(
                        LangText.BET_LIST_ENTRY,
                        team.getDisplayName(),
                        Betting.formatOdds(betting.getOdds(game, team)),
                        firstAlive(game, team))));
        // Each stored bet is resolved back to its team through game.getTeams() by its key; if no
        // team is found, the raw key from bet.team() is printed instead of a display name.
        for (final Betting.Bet bet : betting.getBets(game, player.getUniqueId())) {
            final GameTeam team = game.getTeams().get(bet.team());
            player.sendMessage(I.i18n(
                    LangText.BET_OWN,
                    plugin().getEconomySupport().format(bet.amount()),
                    team != null ? team.getDisplayName() : bet.team(),
                    Betting.formatOdds(bet.odds())));
        }
    }

    /**
     * The name of a team's first living member, the team's name if it has
     * none left.
     */
    private static String firstAlive(final Game game, final GameTeam team) {
        // Members are mapped to this game's participants and nulls are dropped before the alive
        // check, so members with no participant are skipped; the first alive one in member order
        // wins, e.g. members A (dead), B (alive), C (alive) yield B.
        return team.getMembers().stream()
                .map(game::getParticipant)
                .filter(participant -> participant != null && participant.isAlive())
                .map(Participant::getName)
                .findFirst()
                .orElse(team.getName());
    }

    /**
     * Requests an alliance, leaves it, or lists the own allies and requests.
     */
    @Command("sg|survivalgames|varo ally [player]")
    @CommandDescription("command_ally")
    public void allyCmd(final Player sender, @Argument(value = "player", suggestions = "alive-players") @Nullable final String target) {
        final Game game = plugin().getUser(sender).getGame();
        final Alliances alliances = plugin().getAlliances();
        if (game == null || !alliances.isUsed(game)) {
            sender.sendMessage(I.prefixed(sender, game == null ? LangText.NOT_IN_GAME : LangText.ALLY_DISABLED));
            return;
        }
        if (target == null) {
            // With no target, both allies and pending requests are gathered; requests are looked
            // up under the sender's own UUID, and each UUID in that set is printed as a requester.
            final Set<UUID> allies = alliances.getAllies(game, sender.getUniqueId());
            final Set<UUID> requests = game.getAllyRequests().getOrDefault(sender.getUniqueId(), Set.of());
            if (allies.isEmpty() && requests.isEmpty()) {
                sender.sendMessage(I.prefixed(sender, LangText.ALLY_NONE));
                return;
            }
            if (!allies.isEmpty()) {
                sender.sendMessage(I.prefixed(sender, LangText.ALLY_LIST, names(game, allies)));
            }
            for (final UUID requester : requests) {
                sender.sendMessage(I.prefixed(sender, LangText.ALLY_REQUEST, game.getName(requester)));
            }
            return;
        }
        // The word leave is matched case-insensitively before any name lookup, so it always means
        // leaving and never targets a player of that name.
        if (target.equalsIgnoreCase("leave")) {
            alliances.leave(sender, game);
            return;
        }
        final Participant participant = game.findParticipant(target);
        if (participant == null) {
            sender.sendMessage(I.prefixed(sender, LangText.ALLY_INVALID_TARGET, target));
            return;
        }
        alliances.request(sender, game, participant);
    }

    /**
     * The comma-separated names of a set of players.
     */
    private static String names(final Game game, final Set<UUID> players) {
        // UUIDs become names through game.getName and are then sorted case-insensitively, so the
        // output does not depend on the set's order; e.g. {bob, Alice} gives "Alice, bob".
        return String.join(", ", players.stream()
                .map(game::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList());
    }

}
