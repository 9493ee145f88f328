/*
 * Maps equipment slots onto fixed numbers of one 41-slot array, with the main hand following the
 * selected hotbar slot.
 */
package standin;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in server part, not the real server: a player's 41 slots (0-8 hotbar, 9-35 storage, 36-39 boots, leggings,
 * chestplate, helmet, 40 off hand). Also the player's equipment.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {

    private static final int OFF_HAND = 40;

    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, 36, 40);
    }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, i < armor.length ? armor[i] : null);
    }

    private int slot(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    private ItemStack orEmpty(ItemStack item) {
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orEmpty(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orEmpty(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return orEmpty(getItem(slot(slot)));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot(slot), item);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) {
        // The silent flag is ignored; on Paper it only stops the equip sound.
        setItem(slot(slot), item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8: " + slot);
        heldSlot = slot;
    }
}
