package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Stand-in for the server API type of this name, not the real one: the holder of a double chest's inventory.
 */
public class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;
    private final Inventory inventory;

    public DoubleChest(Chest left, Chest right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
