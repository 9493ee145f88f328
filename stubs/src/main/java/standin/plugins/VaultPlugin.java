/*
 * Keeps each player's balance in memory by UUID, registers itself as the Economy service, and adds
 * a console verb that deposits an amount and prints the balance; withdrawals check funds, then
 * deposit the negated amount.
 */
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for Vault with an economy plugin, not the real ones: balances in memory. Console verb
 * {@code eco NAME AMOUNT} gives (or, when negative, takes) money and prints the balance.
 */
public class VaultPlugin extends JavaPlugin implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this);
        StandInServer.get().verb("eco", (verb, args) -> {
            OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(args[0]);
            if (player == null) throw new IllegalArgumentException("Unknown player " + args[0]);
            if (args.length > 1) depositPlayer(player, Double.parseDouble(args[1]));
            StandInServer.get().print(getName(), player.getName() + " has " + format(balance(player)));
        });
    }

    private double balance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%.2f", amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) return new EconomyResponse(amount, balance(player), false);
        return depositPlayer(player, -amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(amount, balance, true);
    }
}
