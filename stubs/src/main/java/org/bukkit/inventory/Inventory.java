package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    int firstEmpty();

    boolean isEmpty();

    void clear();

    int close();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);

    Location getLocation();
}
