package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server part, not the real server: an inventory of slots. Stored stacks are copies of what was put in;
 * getItem gives the stored stack itself, so changing it changes the slot (as Paper's mirrors do). Empty slots are
 * null. Players opening or closing it call {@link #addViewer}/{@link #removeViewer}.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) viewers.add(viewer);
    }

    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    /** Slots addItem fills, from 0. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            // A null or empty stack is skipped here, while Bukkit's addItem rejects a null stack
            // with an IllegalArgumentException.
            if (stack == null || stack.isEmpty()) continue;
            int amount = stack.getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack here = items[slot];
                if (here == null || !here.isSimilar(stack)) continue;
                int moved = Math.min(amount, here.getMaxStackSize() - here.getAmount());
                if (moved <= 0) continue;
                here.setAmount(here.getAmount() + moved);
                amount -= moved;
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (items[slot] != null) continue;
                int moved = Math.min(amount, stack.getMaxStackSize());
                items[slot] = stack.asQuantity(moved);
                amount -= moved;
            }
            if (amount > 0) left.put(i, stack.asQuantity(amount));
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            if (stack == null) continue;
            int amount = stack.getAmount();
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                ItemStack here = items[slot];
                if (here == null || !here.isSimilar(stack)) continue;
                int taken = Math.min(amount, here.getAmount());
                here.setAmount(here.getAmount() - taken);
                if (here.getAmount() <= 0) items[slot] = null;
                amount -= taken;
            }
            if (amount > 0) left.put(i, stack.asQuantity(amount));
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items: " + contents.length);
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storageSize());
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(item -> item == null);
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public int close() {
        List<HumanEntity> open = List.copyOf(viewers);
        open.forEach(HumanEntity::closeInventory);
        return open.size();
    }

    @Override
    public List<HumanEntity> getViewers() {
        return List.copyOf(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        // The useSnapshot flag is ignored and both overloads give the same holder, while in Paper
        // false gives the live holder instead of a snapshot.
        return holder;
    }

    @Override
    public Location getLocation() {
        return switch (holder) {
            case BlockState state -> state.getBlock().getLocation();
            case DoubleChest chest when chest.getLeftSide() instanceof BlockState left -> left.getBlock().getLocation();
            case Entity entity -> entity.getLocation();
            case null, default -> null;
        };
    }

    @Override
    public String toString() {
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null) slots.add(i + "=" + items[i]);
        return PlainTextComponentSerializer.plainText().serialize(title) + slots;
    }
}
