package net.milkbowl.vault.economy;

/**
 * Stand-in for Vault's economy API, not the real one: the outcome of a transaction.
 */
public record EconomyResponse(double amount, double balance, boolean success) {

    public boolean transactionSuccess() {
        return success;
    }
}
