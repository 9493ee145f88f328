package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
