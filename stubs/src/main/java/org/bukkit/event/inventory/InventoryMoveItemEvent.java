package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class InventoryMoveItemEvent extends Event implements Cancellable {

    private final Inventory sourceInventory;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory,
            boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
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
