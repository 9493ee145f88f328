package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Container extends TileState, InventoryHolder {

    Inventory getInventory();
}
