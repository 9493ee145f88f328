package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls. Raw slots
 * count the top inventory first, then the player's storage (9..35, then the hotbar 0..8).
 */
public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    ItemStack getCursor();

    void setCursor(ItemStack item);
}
