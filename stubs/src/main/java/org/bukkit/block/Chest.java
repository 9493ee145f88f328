package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Chest extends Container {

    Inventory getBlockInventory();
}
