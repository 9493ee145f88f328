package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class InventoryEvent extends Event {

    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public InventoryView getView() {
        return transaction;
    }
}
