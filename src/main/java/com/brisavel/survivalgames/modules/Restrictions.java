/*
 * Enforces the item bans and enchantment caps that a game's module config lists, for players who
 * are in a game with this module enabled and are not spectating. A repeating task sweeps their
 * inventories, removing banned stacks and lowering enchantments that are too high. The event
 * handlers stop the same contraband at crafting, smithing, anvils, enchanting tables, brewing
 * stands, pickup, use, eating and totem resurrection. All of these share isBanned and
 * limitEnchantments, which read config() anew on every call. Names on both sides are compared
 * through normalize, so config entries may carry the "minecraft:" prefix and any case.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.Nullable;

/** Bans contraband and caps enchantment levels based on config.yml module "restrictions". */
public class Restrictions extends GameModule implements Listener {

    public static final String MODULE = "restrictions";

    /**
     * The sweep timer starts after 60 ticks and repeats every 60 ticks, about three seconds at 20
     * ticks per second, on the main thread.
     */
    public Restrictions(SurvivalGames plugin) {
        super(plugin, MODULE);
        // Periodically cleans the inventories of players in games with this module.
        Bukkit.getScheduler().runTaskTimer(plugin, this::sweep, 60L, 60L);
    }

    /**
     * True only for a Player who is in a game, is not a spectator there, and whose game has this
     * module enabled; any other HumanEntity is never restricted.
     */
    private boolean applies(HumanEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }

        GamePlayer user = plugin.getUser(player);
        Game game = user.getGame();
        return game != null && !user.isSpectator() && isEnabled(game);
    }

    /**
     * Trims, lowercases and strips one leading "minecraft:", so " Minecraft:Diamond_Sword "
     * becomes "diamond_sword", the form that a namespaced key's getKey() returns.
     */
    private static String normalize(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
    }

    /**
     * Normalizes each configured entry and compares it exactly with the given name, which callers
     * pass already lowercase and unprefixed; a missing list matches nothing.
     */
    private boolean isListed(String key, String name) {
        return config().getStringList(key).stream().map(Restrictions::normalize).anyMatch(name::equals);
    }

    /** @return whether the given item is banned with the current config. */
    public boolean isBanned(@Nullable ItemStack item) {
        if (item == null || item.isEmpty()) {
            return false;
        }

        // Compares the material's key without its namespace, for example "tnt".
        if (isListed("banned-items", item.getType().getKey().getKey())) {
            return true;
        }

        // Covers any item whose meta is PotionMeta; a potion without a base type can never match
        // the potion list.
        if (item.getItemMeta() instanceof PotionMeta meta) {
            PotionType type = meta.getBasePotionType();
            if (type == null) {
                return false;
            }
            String key = type.getKey().getKey();
            // strong and long variants are matched against their base name too
            String base = key.replaceFirst("^(strong|long)_", "");
            return isListed("banned-potions", key) || isListed("banned-potions", base);
        }

        return false;
    }

    /**
     * Built fresh on each call from "max-enchantments"; a negative or non-numeric value becomes 0,
     * which means the enchantment is removed rather than capped.
     */
    private Map<String, Integer> limits() {
        ConfigurationSection section = config().getConfigurationSection("max-enchantments");
        Map<String, Integer> limits = new HashMap<>();
        if (section == null) {
            return limits;
        }
        for (String key : section.getKeys(false)) {
            limits.put(normalize(key), Math.max(0, section.getInt(key)));
        }
        return limits;
    }

    /** Reduces the levels of the item to the configured maxima.
     *
     * @return whether an enchantment was reduced.
     */
    public boolean limitEnchantments(@Nullable ItemStack item) {
        if (item == null || item.isEmpty() || !item.hasItemMeta()) {
            return false;
        }

        // An item with no configured caps is never changed.
        Map<String, Integer> limits = limits();
        if (limits.isEmpty()) {
            return false;
        }

        // getItemMeta hands out a copy, so none of the edits below reach the item until
        // setItemMeta runs.
        ItemMeta meta = item.getItemMeta();
        boolean changed = false;
        // The loop walks a copy so that removing and re-adding does not touch the map being
        // iterated; sharpness 5 with a cap of 3 is removed and re-added at level 3, ignoring
        // vanilla level rules.
        for (var entry : Map.copyOf(meta.getEnchants()).entrySet()) {
            Integer limit = limits.get(entry.getKey().getKey().getKey());
            if (limit != null && entry.getValue() > limit) {
                meta.removeEnchant(entry.getKey());
                if (limit > 0) {
                    meta.addEnchant(entry.getKey(), limit, true);
                }
                changed = true;
            }
        }

        // Enchanted books keep their enchantments as stored enchants, which getEnchants does not
        // include, so they are capped separately by the same rules.
        if (meta instanceof EnchantmentStorageMeta book) {
            for (var entry : Map.copyOf(book.getStoredEnchants()).entrySet()) {
                Integer limit = limits.get(entry.getKey().getKey().getKey());
                if (limit != null && entry.getValue() > limit) {
                    book.removeStoredEnchant(entry.getKey());
                    if (limit > 0) {
                        book.addStoredEnchant(entry.getKey(), limit, true);
                    }
                    changed = true;
                }
            }
        }

        if (changed) {
            item.setItemMeta(meta);
        }

        return changed;
    }

    private void sweep() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!applies(player)) {
                continue;
            }
            PlayerInventory inventory = player.getInventory();
            ItemStack[] contents = inventory.getContents();
            // Slot indices of getContents match setItem, so each stack is removed or written back
            // to the slot it came from. A banned stack is removed whole, and only unbanned stacks
            // have their enchantments capped.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (isBanned(item)) {
                    inventory.setItem(slot, null);
                    player.sendMessage(I.prefixed(player, LangText.RESTRICTION_REMOVED, Items.name(item)));
                } else if (limitEnchantments(item)) {
                    inventory.setItem(slot, item);
                    player.sendMessage(I.prefixed(player, LangText.RESTRICTION_ENCHANTMENTS, Items.name(item)));
                }
            }
        }
    }

    private void deny(Player player, ItemStack item) {
        player.sendMessage(I.prefixed(player, LangText.RESTRICTION_BANNED, Items.name(item)));
    }

    /**
     * Clearing the result leaves nothing to take from the crafting grid.
     */
    @EventHandler
    public void onCraft(PrepareItemCraftEvent e) {
        ItemStack result = e.getInventory().getResult();
        if (applies(e.getView().getPlayer()) && isBanned(result)) {
            e.getInventory().setResult(null);
        }
    }

    @EventHandler
    public void onSmithing(PrepareSmithingEvent e) {
        if (applies(e.getView().getPlayer()) && isBanned(e.getResult())) {
            e.setResult(null);
        }
    }

    /**
     * A banned result is cleared, and any other result is capped and set again, so an anvil cannot
     * merge levels above the caps.
     */
    @EventHandler
    public void onAnvil(PrepareAnvilEvent e) {
        ItemStack result = e.getResult();
        if (!applies(e.getView().getPlayer()) || result == null) {
            return;
        }

        if (isBanned(result)) {
            e.setResult(null);
        } else if (limitEnchantments(result)) {
            e.setResult(result);
        }
    }

    /**
     * Edits the map of enchantments the table is about to apply, iterating over a copied key list.
     * Efficiency 4 offered with a cap of 2 becomes 2, and a cap of 0 drops the enchantment.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent e) {
        if (!applies(e.getEnchanter())) {
            return;
        }

        Map<String, Integer> limits = limits();
        Map<Enchantment, Integer> add = e.getEnchantsToAdd();
        for (Enchantment enchantment : List.copyOf(add.keySet())) {
            Integer limit = limits.get(enchantment.getKey().getKey());
            if (limit == null) {
                continue;
            }
            if (limit == 0) {
                add.remove(enchantment);
            } else {
                add.computeIfPresent(enchantment, (key, level) -> Math.min(level, limit));
            }
        }
    }

    /**
     * The game is found from the stand's world, since a brew has no player. Each banned result is
     * swapped for an empty glass bottle.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBrew(BrewEvent e) {
        List<ItemStack> results = e.getResults();
        Game game = plugin.getGameManager().getGame(e.getBlock().getWorld());
        if (game == null || !isEnabled(game)) {
            return;
        }

        for (int i = 0; i < results.size(); i++) {
            if (isBanned(results.get(i))) {
                results.set(i, ItemStack.of(Material.GLASS_BOTTLE));
            }
        }
    }

    /**
     * Cancelled at LOW priority, so the banned stack stays on the ground and later handlers
     * already see the cancellation.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player player && applies(player) && isBanned(e.getItem().getItemStack())) {
            e.setCancelled(true);
        }
    }

    /**
     * Physical actions such as stepping on plates are excluded, and a null item is never banned.
     * Without ignoreCancelled, the player is told even if an earlier handler already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.PHYSICAL && applies(e.getPlayer()) && isBanned(e.getItem())) {
            e.setCancelled(true);
            deny(e.getPlayer(), e.getItem());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (applies(e.getPlayer()) && isBanned(e.getItem())) {
            e.setCancelled(true);
            deny(e.getPlayer(), e.getItem());
        }
    }

    /**
     * Only the stack in the hand that the event reports is checked; a null hand yields a null
     * stack, which is not banned. Cancelling means the totem does not save the player.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onResurrect(EntityResurrectEvent e) {
        if (e.getEntity() instanceof Player player && applies(player)) {
            EquipmentSlot hand = e.getHand();
            ItemStack totem = hand == null ? null : player.getInventory().getItem(hand);
            if (isBanned(totem)) {
                e.setCancelled(true);
            }
        }
    }

}
