package org.bukkit.event.inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP
}
