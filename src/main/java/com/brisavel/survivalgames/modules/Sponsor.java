/*
 * Lets spectators of a running game buy configured items for a living player in the same game.
 * getOffers rebuilds the shop from config on every call, and getDenial gives the reason a sponsor
 * may not buy, which send checks first. send then validates the target, enforces a per-sponsor
 * cooldown and charges through the economy support only for priced offers. Only after payment does
 * it start the cooldown, deliver the item, send messages and record the achievement and usage.
 * Cooldowns are keyed by sponsor UUID only, so one set in one game also applies in the next.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Loot;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.stats.Achievement;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Spectators of a running game can buy items and deliver them to a living player. */
public class Sponsor extends GameModule {

    public static final String MODULE = "sponsor";

    /** An item for sale at a fixed price. */
    public record Offer(ItemStack item, double price) {
    }

    /**
     * Maps a sponsor's UUID to the time in epoch milliseconds from which they may buy again.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public Sponsor(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /** @return the configured shop parsed, invalid entries are skipped with a warning. */
    public List<Offer> getOffers() {
        List<Offer> offers = new ArrayList<>();
        for (Map<?, ?> map : config().getMapList("items")) {
            Object name = map.get("item");
            ItemStack item = name == null ? null : Loot.parseItem(name.toString());
            if (item == null) {
                Debug.warn("Unknown item '" + name + "' in modules.sponsor.items (config.yml)");
                continue;
            }

            if (map.get("amount") instanceof Number amount) {
                item.setAmount(Math.clamp(amount.intValue(), 1, item.getMaxStackSize()));
            }

            double price = map.get("price") instanceof Number number ? number.doubleValue() : 0.0;
            offers.add(new Offer(item, Math.max(0.0, price)));
        }
        return offers;
    }

    /** @return why a sponsorship is not possible right now, null if it is. */
    @Nullable
    public LangText getDenial(Player sponsor, @Nullable Game game) {
        if (game == null || !isUsed(game)) {
            return LangText.SPONSOR_DISABLED;
        }

        GamePlayer user = plugin.getUser(sponsor);
        if (user.getGame() != game || !user.isSpectator() || game.getState() != GameState.RUNNING) {
            return LangText.SPONSOR_ONLY_SPECTATORS;
        }

        return null;
    }

    /** Buys the given offer for the target player, charging the sponsor and starting the cooldown. */
    public void send(Player sponsor, Game game, Participant target, Offer offer) {
        LangText denial = getDenial(sponsor, game);
        if (denial != null) {
            sponsor.sendMessage(I.prefixed(sponsor, denial));
            return;
        }

        Player player = target.getPlayer();
        // The target must still be alive, online and in this game; a player who left for another
        // game is refused.
        if (!target.isAlive() || player == null || plugin.getUser(player).getGame() != game) {
            sponsor.sendMessage(I.prefixed(sponsor, LangText.SPONSOR_INVALID_TARGET, target.getName()));
            return;
        }

        long now = System.currentTimeMillis();
        long next = cooldowns.getOrDefault(sponsor.getUniqueId(), 0L);
        // With 1500 ms left, (1500 + 999) / 1000 gives 2 seconds; with 1 ms left it gives 1.
        if (next > now) { // rounded up, so we never claim that 0 seconds are left
            sponsor.sendMessage(I.prefixed(sponsor, LangText.SPONSOR_COOLDOWN, (next - now + 999) / 1000));
            return;
        }

        // Free offers skip the economy entirely. A failed withdrawal returns before the cooldown
        // is set, so a sponsor who cannot pay may try again at once.
        if (offer.price() > 0) {
            if (plugin.getEconomySupport().getProvider() == null) {
                sponsor.sendMessage(I.prefixed(sponsor, LangText.SPONSOR_NO_ECONOMY));
                return;
            }

            if (!plugin.getEconomySupport().withdraw(sponsor, offer.price())) {
                sponsor.sendMessage(I.prefixed(sponsor, LangText.SPONSOR_NOT_ENOUGH_MONEY,
                        plugin.getEconomySupport().format(offer.price())));
                return;
            }
        }

        // With the default of 30 the next purchase opens 30000 ms from now; a negative setting
        // means no cooldown.
        cooldowns.put(sponsor.getUniqueId(), now + Math.max(0, config().getInt("cooldown", 30)) * 1000L);

        ItemStack item = offer.item().clone();
        // addItem returns whatever did not fit, and that rest is dropped at the target's feet so
        // nothing paid for is lost.
        player.getInventory().addItem(item).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));

        player.playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 1, 1.5f);
        player.sendMessage(I.prefixed(player, LangText.SPONSOR_RECEIVED, sponsor.getName(), item.getAmount(), Items.name(item)));
        sponsor.sendMessage(I.prefixed(sponsor, LangText.SPONSOR_SENT, item.getAmount(), Items.name(item), target.getName()));

        plugin.getAchievements().unlock(sponsor.getUniqueId(), sponsor.getName(), Achievement.SPONSOR);
        plugin.getUsageStats().used(UsageStats.Feature.SPONSOR);
    }

}
