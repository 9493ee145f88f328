package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }
}
