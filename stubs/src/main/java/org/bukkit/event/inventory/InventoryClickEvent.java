/*
 * The action argument is dropped, and there is no getAction or getClick, unlike Bukkit, whose
 * event stores both and returns them.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final SlotType slotType;
    private final ClickType click;
    private final int whichSlot;
    private final int rawSlot;
    private int hotbarKey = -1;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = view.convertSlot(slot);
        this.click = click;
    }

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action,
            int key) {
        this(view, type, slot, click, action);
        this.hotbarKey = key;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return slotType == SlotType.OUTSIDE ? null : getView().getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public int getSlot() {
        return whichSlot;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
