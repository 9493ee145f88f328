package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface PlayerInventory extends Inventory {

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
