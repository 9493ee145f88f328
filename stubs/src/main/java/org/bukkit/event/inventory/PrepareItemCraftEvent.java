package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PrepareItemCraftEvent extends InventoryEvent {

    private final CraftingInventory matrix;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.matrix = what;
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
    }
}
