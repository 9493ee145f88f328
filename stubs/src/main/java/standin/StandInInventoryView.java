package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server part, not the real server: what a player has open, the top inventory over the player's own.
 * {@link #crafting} is the view of a player with nothing open (a 5-slot crafting grid on top).
 */
public class StandInInventoryView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final InventoryType type;
    private ItemStack cursor;

    public StandInInventoryView(Inventory top, HumanEntity player, InventoryType type) {
        this.top = top;
        this.player = player;
        this.type = type;
    }

    public static StandInInventoryView crafting(HumanEntity player) {
        return new StandInInventoryView(new StandInInventory(player, 5, Component.text("Crafting")), player,
                InventoryType.CRAFTING);
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Component title() {
        return top instanceof StandInInventory inventory ? inventory.title() : Component.empty();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        if (rawSlot < 0 || slot < 0) return rawSlot;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public ItemStack getCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        // The cursor is kept in this view only, unlike Bukkit, where it is the player's item on
        // cursor, so a second view of the same player, such as another crafting call, starts with
        // an empty cursor.
        cursor = item;
    }
}
