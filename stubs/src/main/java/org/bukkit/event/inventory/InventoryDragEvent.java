package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }
}
