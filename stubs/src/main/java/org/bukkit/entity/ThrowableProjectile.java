package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface ThrowableProjectile extends Projectile {

    ItemStack getItem();

    void setItem(ItemStack item);
}
