package org.bukkit.event.inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum InventoryType {
    CHEST, CRAFTING;

    public enum SlotType {
        CONTAINER, QUICKBAR, OUTSIDE
    }
}
