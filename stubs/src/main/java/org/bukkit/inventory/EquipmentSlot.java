package org.bukkit.inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
