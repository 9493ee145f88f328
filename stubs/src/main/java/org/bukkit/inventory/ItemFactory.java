package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface ItemFactory {

    ItemMeta getItemMeta(Material material);

    /** An item from "[namespace:]id[components]" text; IllegalArgumentException if it can't be read. */
    ItemStack createItemStack(String input);
}
