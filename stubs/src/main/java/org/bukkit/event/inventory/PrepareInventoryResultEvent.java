package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PrepareInventoryResultEvent extends InventoryEvent {

    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView inventory, ItemStack result) {
        super(inventory);
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
