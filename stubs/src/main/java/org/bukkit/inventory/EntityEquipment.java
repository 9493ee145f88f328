package org.bukkit.inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    void setItem(EquipmentSlot slot, ItemStack item, boolean silent);
}
