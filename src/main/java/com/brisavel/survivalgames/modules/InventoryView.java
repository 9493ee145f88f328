/*
 * Captures a player's items, health, food and potion effects as a snapshot at a kill or at game
 * end, stores it under a short random id and sends that id in chat. open later looks the id up and
 * shows a read-only 54-slot chest laid out like a player inventory, with info items for health,
 * food and effects. Snapshots expire ten minutes after capture: save prunes expired ones and open
 * refuses them. The View holder marks these chests, so the click and drag listeners can cancel
 * every interaction with them.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets players inspect the inventory, health, food and effects of their
 * killer, their victim or the winners of a game.  Snapshots are kept for
 * ten minutes and opened by their id.
 */
public class InventoryView extends GameModule implements Listener {

    public static final String MODULE = "inventory-view";

    /**
     * Ten minutes in milliseconds, measured from each snapshot's capture time.
     */
    private static final long KEEP_MILLIS = 10 * 60_000L;

    /**
     * Maps each 8-character id from save to its snapshot.
     */
    private final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();

    /**
     * A capture of one player's state. time is the capture time in milliseconds and drives expiry.
     */
    public record Snapshot(String name, ItemStack[] storage, ItemStack[] armor, @Nullable ItemStack offHand,
                           double health, int food, List<PotionEffect> effects, long time) {

        /**
         * Items are cloned and the effects copied into a new list, so later changes to the live
         * player do not alter the snapshot.
         */
        public static Snapshot of(Player player) {
            PlayerInventory inventory = player.getInventory();
            return new Snapshot(player.getName(), copy(inventory.getStorageContents()), copy(inventory.getArmorContents()),
                    copy(inventory.getItemInOffHand()), player.getHealth(), player.getFoodLevel(),
                    List.copyOf(player.getActivePotionEffects()), System.currentTimeMillis());
        }

        private static ItemStack[] copy(ItemStack[] items) {
            return Arrays.stream(items).map(Snapshot::copy).toArray(ItemStack[]::new);
        }

        /**
         * Empty stacks become null, so the view leaves those slots blank.
         */
        private static @Nullable ItemStack copy(@Nullable ItemStack item) {
            return item == null || item.isEmpty() ? null : item.clone();
        }

        public @Nullable ItemStack offHand() {
            return offHand;
        }
    }

    public InventoryView(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /**
     * Sends the victim a snapshot of the killer and the killer a
     * snapshot of the victim.
     */
    public void onKill(Game game, Player victim, Player killer) {
        // Both snapshots are taken at the moment of the kill. The victim also sees the killer's
        // remaining health in hearts.
        if (!isEnabled(game))
            return;
        var snapshot = Snapshot.of(killer);
        victim.sendMessage(I.prefixed(victim, LangText.INVENTORY_VIEW_KILLER,
                killer.getName(), formatHearts(killer.getHealth()), save(snapshot)));
        killer.sendMessage(I.prefixed(killer, LangText.INVENTORY_VIEW_VICTIM,
                victim.getName(), save(Snapshot.of(victim))));
    }

    public void onEnd(Game game, Collection<Player> winners) {
        if (!isEnabled(game))
            return;
        // Each winner gets one snapshot, and every game member receives the same message with its
        // id.
        for (var winner : winners) {
            var message = game.prefixed(LangText.INVENTORY_VIEW_WINNER,
                    winner.getName(), save(Snapshot.of(winner)));
            game.getMembers().forEach(member -> member.getPlayer().sendMessage(message));
        }
    }

    public String save(Snapshot snapshot) {
        long now = System.currentTimeMillis();
        // Expired snapshots are pruned only here, so they stay in the map until the next save.
        snapshots.values().removeIf(old -> old.time() + KEEP_MILLIS < now);
        // A UUID string starts with 8 hex characters before its first dash, so the id contains no
        // dash.
        String id = UUID.randomUUID().toString().substring(0, 8);
        snapshots.put(id, snapshot);
        return id;
    }

    public boolean open(Player viewer, String id) {
        var snapshot = snapshots.get(id);
        // Expiry is checked again here because an expired snapshot can remain in the map if no
        // save has pruned it yet. An unknown or expired id returns false and opens nothing.
        if (snapshot == null || snapshot.time() + KEEP_MILLIS < System.currentTimeMillis())
            return false;
        viewer.openInventory(new View(snapshot).getInventory());
        plugin.getUsageStats().used(UsageStats.Feature.INVENTORY_VIEW);
        return true;
    }

    private static String formatHearts(double health) {
        // Halves health points into hearts with one decimal, using Locale.ROOT for a dot
        // separator, so 15.0 becomes "7.5".
        return String.format(Locale.ROOT, "%.1f", health / 2);
    }

    private static final class View implements InventoryHolder {

        private final Inventory inventory;

        View(Snapshot snapshot) {
            // The 54 slots form six rows: three for main storage, one for the hotbar, one for
            // armor and off hand, and one for info items.
            inventory = Bukkit.createInventory(this, 54,
                    I.i18n(LangText.GUI_INVENTORY, snapshot.name()));
            var storage = snapshot.storage();
            // Storage slots 9 to 35 fill view slots 0 to 26, and hotbar slots 0 to 8 fill 27 to
            // 35. Storage slot 3 lands in 30 and slot 12 in 3.
            for (int slot = 0; slot < Math.min(36, storage.length); slot++)
                // Hotbar goes to the bottom row, like in the player's inventory.
                inventory.setItem(slot < 9 ? 27 + slot : slot - 9, storage[slot]);
            var armor = snapshot.armor();
            // Armor is written backwards from slot 39, so armor[0] lands in 39 and armor[3] in 36.
            // With Bukkit's boots-first order, the helmet sits leftmost.
            for (int i = 0; i < Math.min(4, armor.length); i++)
                inventory.setItem(39 - i, armor[i]);
            inventory.setItem(40, snapshot.offHand());
            inventory.setItem(45, info(Material.RED_DYE,
                    I.i18n(LangText.GUI_INVENTORY_HEALTH, formatHearts(snapshot.health())), List.of()));
            inventory.setItem(46, info(Material.COOKED_BEEF,
                    I.i18n(LangText.GUI_INVENTORY_FOOD, snapshot.food()), List.of()));
            var effects = new ArrayList<Component>();
            for (var effect : snapshot.effects()) {
                // Durations are in ticks at 20 per second, so 1900 ticks are 95 seconds and show
                // as "1:35". The level shown is the zero-based amplifier plus one.
                int seconds = effect.getDuration() / 20;
                effects.add(I.i18n(LangText.GUI_INVENTORY_EFFECT,
                        Component.translatable(effect.getType().translationKey()),
                        effect.getAmplifier() + 1,
                        effect.isInfinite() ? "∞" : String.format("%d:%02d", seconds / 60, seconds % 60)));
            }
            // A placeholder line keeps the effects item's lore from being empty.
            if (effects.isEmpty())
                effects.add(I.i18n(LangText.GUI_INVENTORY_NO_EFFECTS));
            inventory.setItem(47, info(Material.POTION, I.i18n(LangText.GUI_INVENTORY_EFFECTS), effects));
        }

        /**
         * Name and lore lines pass through I.item before they are put on the item meta.
         */
        private static ItemStack info(Material material, Component name, List<Component> lore) {
            var item = ItemStack.of(material);
            item.editMeta(meta -> {
                meta.displayName(I.item(name));
                meta.lore(lore.stream().map(I::item).toList());
            });
            return item;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Any click while a View is the top inventory is cancelled, even a click in the viewer's
        // own inventory below. So nothing can be taken from or put into the snapshot view.
        if (e.getView().getTopInventory().getHolder() instanceof View)
            e.setCancelled(true);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is its own event, separate from a click, so it needs its own cancel.
        if (e.getView().getTopInventory().getHolder() instanceof View)
            e.setCancelled(true);
    }

}
