/*
 * Keeps bounties on the Game as a map from each target's UUID to a map from setter UUID to the
 * amount summed so far. set() validates the request and withdraws the money, then merges it in, so
 * repeated bounties by one setter on one target add up. onEliminated() removes the target's pot
 * and either pays the sum to an eligible killer or refunds each setter. refundAll() returns every
 * pot. Each method that changes the bounties ends with save(), which marks the game as changed.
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
import com.brisavel.survivalgames.stats.Achievement;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Kill bounties: players may put money on the head of an alive game
 * participant. Whoever gets the kill (unless a teammate) claims the whole
 * bounty pot.
 */
public class Bounty extends GameModule {

    public static final String MODULE = "bounty";

    public Bounty(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    private EconomySupport economy() {
        return plugin.getEconomySupport();
    }

    /** Bounties on a player: setter -> amount. */
    public Map<UUID, Double> get(Game game, UUID target) {
        Map<UUID, Double> map = game.getBounties().get(target);
        // Returns an immutable copy so callers cannot alter the game's bounties. An unknown target
        // gives an empty map.
        return map == null ? Map.of() : Map.copyOf(map);
    }

    public double getTotal(Game game, UUID target) {
        // Sums every setter's amount, giving 0 when there are none.
        return get(game, target).values().stream().mapToDouble(Double::doubleValue).sum();
    }

    public void set(Player setter, Game game, Participant target, double amount) {
        if (!isUsed(game)) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_DISABLED));
            return;
        }
        if (game.getState() != GameState.RUNNING) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_NOT_NOW));
            return;
        }
        if (economy().getProvider() == null) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_NO_ECONOMY));
            return;
        }
        GameTeam team = game.getTeam(setter.getUniqueId());
        Participant self = game.getParticipant(setter.getUniqueId());
        // A setter counts as the target's teammate only while alive in the game. A dead teammate
        // or a player without a team may still set a bounty on them.
        boolean mate = self != null && self.isAlive() && team != null && team.isMember(target.getUuid());
        // Dead targets and bounties on oneself are rejected.
        if (!target.isAlive() || target.getUuid().equals(setter.getUniqueId()) || mate) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_INVALID_TARGET, target.getName()));
            return;
        }
        // min is at least 0.01, and a max of 0 or less means no upper limit.
        double min = Math.max(0.01, config().getDouble("min", 10.0));
        double max = config().getDouble("max", 0.0);
        // isFinite rejects NaN and infinities, which the comparisons alone would let through.
        if (!(Double.isFinite(amount)) || amount < min || (max > 0 && amount > max)) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_AMOUNT,
                    economy().format(min), max > 0 ? economy().format(max) : "-"));
            return;
        }
        if (!economy().withdraw(setter, amount)) {
            setter.sendMessage(I.prefixed(setter, LangText.BOUNTY_NOT_ENOUGH_MONEY, economy().format(amount)));
            return;
        }
        // merge adds to any earlier amount: a setter who puts 10 and then 15 on the same target is
        // stored as 25. The announced total also includes other setters.
        game.getBounties()
                .computeIfAbsent(target.getUuid(), u -> new ConcurrentHashMap<>())
                .merge(setter.getUniqueId(), amount, Double::sum);
        plugin.getUsageStats().used(UsageStats.Feature.BOUNTY);
        game.announce(LangText.BOUNTY_SET, setter.getName(), economy().format(amount),
                target.getName(), economy().format(getTotal(game, target.getUuid())));
        save(game);
    }

    /** Pays the bounty to the killer (or refunds it if no payable killer). */
    public void onEliminated(Game game, Participant target, @Nullable Participant killer) {
        // Removing the pot before paying means a second elimination call for the same target finds
        // nothing and pays nothing.
        Map<UUID, Double> bounties = game.getBounties().remove(target.getUuid());
        if (bounties == null || bounties.isEmpty()) return;
        GameTeam team = game.getTeam(target.getUuid());
        // There is no claim when the killer is absent, is the target itself, or is on the target's
        // team. If the target has no team, any other killer claims.
        boolean claim = killer != null && killer != target
                && (team == null || !team.isMember(killer.getUuid()));
        double total = bounties.values().stream().mapToDouble(Double::doubleValue).sum();
        // If claim is false, pay is never called. If payment fails, the setters are refunded
        // instead.
        if (claim && economy().pay(killer.getUuid(), total)) {
            game.announce(LangText.BOUNTY_CLAIMED, killer.getName(),
                    economy().format(total), target.getName());
            // The achievement is granted only after a successful payout.
            plugin.getAchievements().unlock(killer.getUuid(), killer.getName(), Achievement.BOUNTY_HUNTER);
        } else {
            refund(target.getName(), bounties);
        }
        save(game);
    }

    /** Refunds all bounties (game aborted). */
    public void refundAll(Game game) {
        // Returning early skips save() when nothing would change.
        if (game.getBounties().isEmpty()) return;
        for (var entry : game.getBounties().entrySet()) {
            // The target's name is looked up only for the refund message.
            refund(game.getName(entry.getKey()), entry.getValue());
        }
        game.getBounties().clear();
        save(game);
    }

    private void refund(String target, Map<UUID, Double> bounties) {
        bounties.forEach((setter, amount) -> {
            // A failed refund sends no message, and the amount is not kept, since the pot has
            // already been removed or is cleared afterwards.
            if (!economy().pay(setter, amount)) return; // nothing refunded -> no message
            Player player = Bukkit.getPlayer(setter);
            if (player != null) {
                player.sendMessage(I.prefixed(player, LangText.BOUNTY_REFUNDED,
                        economy().format(amount), target));
            }
        });
    }

    /** Marks the game as changed. */
    private static void save(Game game) {
        game.changed();
    }
}
