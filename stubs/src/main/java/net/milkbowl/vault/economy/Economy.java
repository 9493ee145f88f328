package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Stand-in for Vault's economy API, not the real one: only what this project calls.
 */
public interface Economy {

    String format(double amount);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
