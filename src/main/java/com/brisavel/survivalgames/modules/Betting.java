/*
 * Lets players stake money on a team that is still alive in a running game, fixing the odds when
 * the bet is placed and paying or refunding the stakes later. bet() runs its checks in order:
 * module in use, caller not alive but in this game, betting open, economy present, target alive
 * with a team, amount in range. Only after all of them pass does it withdraw the stake and append
 * a Bet to the game's bet list. getOdds() turns the ratings of living members into each team's
 * share of the total strength. settle() and refundAll() work through that list and clear it, so a
 * later call does not handle the same bets again.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.integrations.EconomySupport;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Betting: spectators back alive teams of a running game at odds derived
 * from the players' ratings.
 */
public class Betting extends GameModule {

    public static final String MODULE = "betting";

    public Betting(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    private EconomySupport economy() {
        return plugin.getEconomySupport();
    }

    /** Betting closes once only few teams are left. */
    public boolean isOpen(Game game) {
        // closeAt is at least 1, and the alive-team count must be strictly greater than it. With
        // the default of 2, a game with 3 alive teams is open and one with 2 is closed.
        int closeAt = Math.max(1, config().getInt("close-at", 2));
        return game.getState() == GameState.RUNNING
                && game.getAliveTeams().size() > closeAt;
    }

    private int rating(Game game, Participant participant) {
        // A participant rating above 0 is used as is. A rating of 0 or less counts as unset and
        // falls back to the stored rating for this game type.
        return participant.getRating() > 0 ? participant.getRating()
                : plugin.getStats().getRating(participant.getUuid(), game.getType());
    }

    /**
     * Odds for a team: 1 / Elo-based win probability, adjusted by a
     * bookmaker margin and capped at the configured maximum.
     */
    public double getOdds(Game game, GameTeam team) {
        // A team that is not alive gets 0 rather than real odds.
        if (!game.isAlive(team)) return 0;
        Map<GameTeam, Double> strength = new HashMap<>();
        for (GameTeam alive : game.getAliveTeams()) {
            // Each living member adds 10^(rating/400), so 400 more rating points give ten times
            // the weight. Members that are missing or dead add nothing.
            double sum = alive.getMembers().stream()
                    .map(game::getParticipant)
                    .filter(p -> p != null && p.isAlive())
                    .mapToDouble(p -> Math.pow(10, rating(game, p) / 400.0))
                    .sum();
            strength.put(alive, sum);
        }
        double total = strength.values().stream().mapToDouble(Double::doubleValue).sum();
        // chance is the team's share of all strength. When the total is 0 because no living
        // members were counted, it falls back to 1. Example: A with one player at 1400 (about
        // 3162) against B with one at 1000 (about 316) gives A about 0.909 and B about 0.091.
        double chance = total <= 0 ? 1.0 : strength.getOrDefault(team, 0.0) / total;
        // The margin is held within 0 to 0.9, so (1 - margin) stays positive.
        double margin = Math.clamp(config().getDouble("margin", 0.10), 0, 0.9);
        double max = Math.max(1.01, config().getDouble("max-odds", 20.0));
        // Continuing the example with margin 0.10: A gets 0.9/0.909, about 0.99, and B gets
        // 0.9/0.091, about 9.9. A team with chance 0 gets the maximum.
        double raw = chance <= 0 ? max : (1.0 - margin) / chance;
        // Clamping to at least 1.01 lifts A's 0.99 to 1.01, and B stays at 9.90 after rounding to
        // two decimals. max was raised to at least 1.01 above, so this range is never empty.
        return Math.round(Math.clamp(raw, 1.01, max) * 100.0) / 100.0;
    }

    public static String formatOdds(double odds) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, "%.2f", odds);
    }

    public void bet(Player spectator, Game game, Participant target, double amount) {
        if (!isUsed(game)) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_DISABLED));
            return;
        }
        Participant self = game.getParticipant(spectator.getUniqueId());
        // Rejects a player still alive in this game, and anyone whose current game is another one
        // or none. Only players attached to this game but not alive get past this check.
        if ((self != null && self.isAlive()) || plugin.getUser(spectator).getGame() != game) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_ONLY_SPECTATORS));
            return;
        }
        if (!isOpen(game)) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_NOT_NOW,
                    Math.max(1, config().getInt("close-at", 2))));
            return;
        }
        if (economy().getProvider() == null) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_NO_ECONOMY));
            return;
        }
        GameTeam team = game.getTeam(target.getUuid());
        if (!target.isAlive() || team == null) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_INVALID_TARGET, target.getName()));
            return;
        }
        // min is at least 0.01. A max of 0 or less means no upper limit and is shown as "-" in the
        // message.
        double min = Math.max(0.01, config().getDouble("min", 10.0));
        double max = config().getDouble("max", 0.0);
        // The isFinite check is needed because NaN fails every comparison and would otherwise pass
        // as a valid amount.
        if (!(Double.isFinite(amount)) || amount < min || (max > 0 && amount > max)) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BET_AMOUNT,
                    economy().format(min), max > 0 ? economy().format(max) : "-"));
            return;
        }
        // Money is taken only after every check has passed, so a rejected bet costs nothing.
        if (!economy().withdraw(spectator, amount)) {
            spectator.sendMessage(I.prefixed(spectator, LangText.BOUNTY_NOT_ENOUGH_MONEY,
                    economy().format(amount)));
            return;
        }
        // Odds are computed after the withdrawal and stored in the Bet, so later rating or team
        // changes do not alter the payout.
        double odds = getOdds(game, team);
        // The bet keeps the team's name, not the team object. settle() matches it against the
        // winner's name ignoring case.
        game.getBets().add(new Bet(spectator.getUniqueId(), team.getName(), amount, odds));
        plugin.getUsageStats().used(UsageStats.Feature.BET);
        game.broadcast(LangText.BET_PLACED, spectator.getName(),
                economy().format(amount), team.getDisplayName(), formatOdds(odds));
    }

    public List<Bet> getBets(Game game, UUID player) {
        // Returns only this player's bets, in placement order, as an unmodifiable list.
        return game.getBets().stream().filter(b -> b.player().equals(player)).toList();
    }

    /**
     * Pays out all bets on the winning team (null = aborted/no winner --
     * all bets are refunded).
     */
    public void settle(Game game, @Nullable GameTeam winner) {
        // With no bets there is nothing to pay and nothing to clear.
        if (game.getBets().isEmpty()) return;
        if (winner == null) {
            refundAll(game);
            return;
        }
        for (Bet bet : game.getBets()) {
            Player player = Bukkit.getPlayer(bet.player());
            if (bet.team().equalsIgnoreCase(winner.getName())) {
                // The stake was withdrawn when the bet was placed, so the payout is stake times
                // locked odds, rounded to cents. For example, 50 at 9.90 pays 495.00. Losing bets
                // need no transaction.
                double payout = Math.round(bet.amount() * bet.odds() * 100.0) / 100.0;
                // A failed payment skips the announcement, but the bet is still removed by the
                // clear below.
                if (!economy().pay(bet.player(), payout)) continue; // no announcement without money
                game.broadcast(LangText.BET_WON, game.getName(bet.player()), economy().format(payout), winner.getDisplayName());
                // A bettor who is online but not a member of the game also gets the win message
                // sent directly.
                if (player != null && !game.isMember(player)) {
                    player.sendMessage(I.prefixed(player, LangText.BET_WON, player.getName(), economy().format(payout), winner.getDisplayName()));
                }
            } else if (player != null) {
                // The stored name is used to find the display name, falling back to the raw name
                // if that team is no longer in the map.
                GameTeam lost = game.getTeams().get(bet.team());
                player.sendMessage(I.prefixed(player, LangText.BET_LOST,
                        economy().format(bet.amount()), lost != null ? lost.getDisplayName() : bet.team()));
            }
        }
        game.getBets().clear();
    }

    /**
     * Stopping the module for a game refunds every bet still pending.
     */
    @Override
    public void stop(Game game) {
        refundAll(game);
    }

    public void refundAll(Game game) {
        for (Bet bet : game.getBets()) {
            // Only the stake is returned and the odds are ignored. A failed payment sends no
            // message.
            if (!economy().pay(bet.player(), bet.amount())) continue;
            Player player = Bukkit.getPlayer(bet.player());
            GameTeam team = game.getTeams().get(bet.team());
            if (player != null) {
                player.sendMessage(I.prefixed(player, LangText.BET_REFUNDED,
                        economy().format(bet.amount()),
                        team != null ? team.getDisplayName() : bet.team()));
            }
        }
        // The list is cleared even for bets whose refund failed.
        game.getBets().clear();
    }

    /** A single bet on a team (odds locked in at placement time). */
    public record Bet(UUID player, String team, double amount, double odds) {
    }
}
