/*
 * Moves money through the Vault economy service and formats amounts. Each method looks the
 * provider up again through getProvider, so without Vault or an economy plugin a payment returns
 * false or does nothing, and format falls back to two decimals. reward takes the configured
 * rewards.money amount, pays it through pay, and then tells the player, if online, what they got
 * and why.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Locale;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * Payments through Vault's economy: prices, bets, bounties and the rewards of {@code rewards.money}.
 */
public class EconomySupport {

    /**
     * Each reward reads its amount from rewards.money.<key>, where key is the lower-case constant
     * name; WIN reads rewards.money.win. reason is the text shown for why it was paid.
     */
    public enum Reward {
        KILL(LangText.REWARD_KILL), WIN(LangText.REWARD_WIN), GAME(LangText.REWARD_GAME);

        private final LangText reason;

        Reward(LangText reason) {
            this.reason = reason;
        }

        public String getKey() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final SurvivalGames plugin;

    public EconomySupport(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /**
     * Vault's economy, null without Vault or an economy plugin.
     */
    @Nullable
    public Economy getProvider() {
        // Checked before Vault classes are touched. The catch also covers a LinkageError when the
        // Vault API classes can't be loaded.
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return null;
        try {
            RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : registration.getProvider();
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    public String format(double amount) {
        Economy economy = getProvider();
        // Without an economy, 1234.5 becomes "1234.50". Locale.ROOT keeps the dot as decimal
        // separator whatever the server locale is.
        return economy != null ? economy.format(amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    public boolean withdraw(Player player, double amount) {
        Economy economy = getProvider();
        // has is checked first, so a player short of funds is not charged. The result is true only
        // if the withdrawal itself succeeded.
        return economy != null && economy.has(player, amount) && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean pay(UUID uuid, double amount) {
        Economy economy = getProvider();
        // Goes through the offline player for the UUID, so players who aren't online can be paid
        // too.
        return economy != null && economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount).transactionSuccess();
    }

    /**
     * Pays the amount configured for the reward when rewards are on, and tells the player.
     */
    public void reward(UUID uuid, Reward reward) {
        var config = plugin.getFileManager().getConfigFile();
        double amount = config.getDouble("rewards.money." + reward.getKey());
        // A missing amount reads as 0 and pays nothing. The message is only sent after a
        // successful payment.
        if (!config.getBoolean("rewards.enabled") || amount <= 0 || !pay(uuid, amount)) return;
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) player.sendMessage(I.prefixed(player, LangText.REWARD, format(amount), I.i18n(reward.reason)));
    }

}
