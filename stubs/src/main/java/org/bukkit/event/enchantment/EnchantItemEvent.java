/*
 * The constructor drops the table, item, level and button arguments, which Bukkit stores and
 * returns through getters.
 */
package org.bukkit.event.enchantment;

import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {

    private final Player enchanter;
    private final Map<Enchantment, Integer> enchants;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, InventoryView view, Block table, ItemStack item, int level,
            Map<Enchantment, Integer> enchants, int i) {
        super(view);
        this.enchanter = enchanter;
        this.enchants = enchants;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public Map<Enchantment, Integer> getEnchantsToAdd() {
        return enchants;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
