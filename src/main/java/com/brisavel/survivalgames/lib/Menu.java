/*
 * Builds chest menus from buttons and opens them as a Chest inventory whose holder maps slots to
 * buttons; ChestListener finds that holder on clicks, cancels every click and drag while the menu
 * is open, and runs the clicked button's action a tick later. show first offers the menu to the
 * Bedrock form handler. Up to 54 buttons (45 with a back or corner button) fit one page laid out
 * from pattern strings, where 'g' marks a button slot, 'b' the back button and 'c' the corner;
 * more buttons switch to 54-slot pages of 45 with previous and next arrows in the bottom row.
 */
package com.brisavel.survivalgames.lib;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple chest menu.
 */
public class Menu {

    private static final char BUTTON = 'g';
    private static final char CORNER = 'c';
    private static final char BACK = 'b';
    /**
     * Buttons per page when paging, leaving the last 9-slot row for navigation.
     */
    static final int PAGE_SIZE = 45;
    // slots in the bottom row of paged menus
    private static final int BACK_SLOT = 45;
    private static final int PREVIOUS_SLOT = 48;
    private static final int NEXT_SLOT = 50;
    private static final int CORNER_SLOT = 53;

    private final Component title;
    private final List<Button> buttons = new ArrayList<>();
    private @Nullable Button corner;
    private @Nullable Button back;

    public record Button(ItemStack icon, Component name, List<Component> lore, Consumer<Player> action) {}

    public Menu(Component title) {
        this.title = title;
    }

    public Menu button(ItemStack icon, Component name, List<Component> lore, Consumer<Player> action) {
        buttons.add(new Button(icon, name, lore, action));
        return this;
    }

    public Menu corner(ItemStack icon, Component name, List<Component> lore, Consumer<Player> action) {
        this.corner = new Button(icon, name, lore, action);
        return this;
    }

    public Menu back(Consumer<Player> previous) {
        this.back = new Button(ItemStack.of(Material.ARROW), I.i18n(LangText.GUI_BACK), List.of(), previous);
        return this;
    }

    public Component getTitle() {
        return title;
    }

    public List<Button> getButtons() {
        // Without corner or back the internal list itself is returned; otherwise corner and then
        // back are appended after the regular buttons in a new list.
        if (corner == null && back == null) return buttons;
        List<Button> all = new ArrayList<>(buttons);
        if (corner != null) all.add(corner);
        if (back != null) all.add(back);
        return all;
    }

    /** Corner and back buttons get a row of their own. */
    private boolean hasBottomRow() {
        return corner != null || back != null;
    }

    public void show(Player player) {
        // If the Bedrock form handler shows the menu, no chest is opened.
        if (SurvivalGames.getInstance().getBedrockForms().show(player, this)) {
            return;
        }
        show(player, 0);
    }

    private void show(Player player, int page) {
        player.openInventory(new Chest(this, page).getInventory());
    }

    int getPages() {
        int capacity = hasBottomRow() ? PAGE_SIZE : 54;
        // Example: 50 buttons with a back button exceed 45, giving (50 + 44) / 45 = 2 pages; 50
        // buttons without a bottom row fit in 54, giving 1 page.
        return buttons.size() <= capacity ? 1 : (buttons.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /**
     * The item layout for a given amount of buttons. Up to five buttons are centered in a single row.
     *
     * @param withBottomRow adds a bottom row with the back button on the left and the corner button on the right
     */
    static String[] layout(int buttons, boolean withBottomRow) {
        if (!withBottomRow) return layout(buttons);
        // Zero buttons yield only the bottom row; capping at 45 keeps at most five button rows, so
        // the bottom row makes no more than six.
        String[] rows = buttons == 0 ? new String[0] : layout(Math.min(buttons, PAGE_SIZE));
        String[] all = Arrays.copyOf(rows, rows.length + 1);
        // Back sits in the first and corner in the last slot of the added row.
        all[rows.length] = BACK + " ".repeat(7) + CORNER;
        return all;
    }

    static String[] layout(int buttons) {
        if (buttons <= 5) {
            // Example: 3 buttons give "g g g" (5 chars), padding (9 - 5) / 2 = 2, so the row is
            // two blanks, the buttons, two blanks; zero buttons still produce one 'g' so the chest
            // has a row.
            String row = String.join(" ", Collections.nCopies(Math.max(1, buttons), String.valueOf(BUTTON)));
            int padding = (9 - row.length()) / 2;
            // a single row with the buttons centered and spaced apart
            return new String[]{" ".repeat(padding) + row + " ".repeat(9 - padding - row.length())};
        }
        // Full rows of nine, rounded up and capped at six: 10 buttons give (10 + 8) / 9 = 2 rows,
        // 18 slots, with eight left empty.
        String[] rows = new String[Math.min(6, (buttons + 8) / 9)];
        Arrays.fill(rows, String.valueOf(BUTTON).repeat(9));
        return rows;
    }

    static final class Chest implements InventoryHolder {

        private final Inventory inventory;
        /**
         * The listener looks up clicked slots here; only slots filled by put have an entry.
         */
        private final Map<Integer, Button> slots = new HashMap<>();

        Chest(Menu menu, int page) {
            int pages = menu.getPages();
            if (pages > 1) {
                this.inventory = Bukkit.createInventory(this, 54, menu.title);
                // The requested page is clamped into 0 to pages - 1.
                page = Math.max(0, Math.min(page, pages - 1));
                int first = page * PAGE_SIZE;
                for (int slot = 0; slot < PAGE_SIZE && first + slot < menu.buttons.size(); slot++) {
                    put(slot, menu.buttons.get(first + slot));
                }
                if (page > 0) put(PREVIOUS_SLOT, arrow(menu, LangText.GUI_PAGE_PREVIOUS, page - 1, pages));
                if (page < pages - 1) put(NEXT_SLOT, arrow(menu, LangText.GUI_PAGE_NEXT, page + 1, pages));
                if (menu.corner != null) put(CORNER_SLOT, menu.corner);
                if (menu.back != null) put(BACK_SLOT, menu.back);
            } else {
                // Single page: walk the pattern slot by slot, filling 'g' slots in button order;
                // the chest has as many rows as the pattern.
                String[] rows = layout(menu.buttons.size(), menu.hasBottomRow());
                this.inventory = Bukkit.createInventory(this, rows.length * 9, menu.title);
                int next = 0;
                for (int slot = 0; slot < rows.length * 9; slot++) {
                    char marker = rows[slot / 9].charAt(slot % 9);
                    if (marker == CORNER) {
                        if (menu.corner != null) put(slot, menu.corner);
                    } else if (marker == BACK) {
                        if (menu.back != null) put(slot, menu.back);
                    } else if (marker == BUTTON && next < menu.buttons.size()) {
                        put(slot, menu.buttons.get(next++));
                    }
                }
            }
        }

        private static Button arrow(Menu menu, LangText label, int page, int pages) {
            // The label shows a 1-based page number; clicking reopens the same menu at that page
            // through show(Player, int), which skips the Bedrock check.
            return new Button(ItemStack.of(Material.ARROW), I.i18n(label, page + 1, pages), List.of(),
                    player -> menu.show(player, page));
        }

        private void put(int slot, Button button) {
            slots.put(slot, button);
            inventory.setItem(slot, icon(button));
        }

        private static ItemStack icon(Button button) {
            // Cloned so name and lore edits stay off the button's own icon stack.
            ItemStack item = button.icon().clone();
            item.editMeta(meta -> {
                meta.displayName(I.item(button.name()));
                // Lore lines without their own color default to gray.
                meta.lore(button.lore().stream()
                        .map(line -> I.item(line.colorIfAbsent(NamedTextColor.GRAY))).toList());
            });
            return item;
        }

        @Nullable
        Button getButton(int slot) {
            return slots.get(slot);
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Must be registered to use {@link Menu}.
     */
    public static class ChestListener implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent e) {
            // The menu is recognised by the top inventory's holder, so clicks in the player's own
            // inventory below are cancelled too, and items can't be moved in.
            if (!(e.getView().getTopInventory().getHolder() instanceof Chest chest)) return;
            e.setCancelled(true);
            // After cancelling, only clicks in the menu itself can trigger a button.
            if (e.getClickedInventory() != e.getView().getTopInventory()) return;
            Button button = chest.getButton(e.getSlot());
            // Empty slots and non-player clickers get nothing beyond the cancel.
            if (button == null || !(e.getWhoClicked() instanceof Player player)) return;
            player.playSound(player, Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            // run one tick later, after the click has been processed, so the action may open another menu
            Bukkit.getScheduler().runTask(SurvivalGames.getInstance(), () -> {
                button.action().accept(player);
                // close the chest unless the action opened another view
                if (player.getOpenInventory().getTopInventory().getHolder() == chest) {
                    player.closeInventory();
                }
            });
        }

        @EventHandler
        public void onDrag(InventoryDragEvent e) {
            // Any drag is cancelled while a menu is the top inventory, whichever slots it covers.
            if (e.getView().getTopInventory().getHolder() instanceof Chest) {
                e.setCancelled(true);
            }
        }

    }

}
