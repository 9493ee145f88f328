package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PrepareSmithingEvent extends PrepareInventoryResultEvent {

    public PrepareSmithingEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }
}
