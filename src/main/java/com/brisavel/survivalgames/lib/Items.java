/*
 * Builds and recognises plugin items by storing a string id in each item's persistent data under
 * the plugin-namespaced key "item"; create writes that id and is reads it back, so the string
 * constants here are the values both sides compare. name picks the most specific display name for
 * any item.
 */
package com.brisavel.survivalgames.lib;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public final class Items {

    public static final String TEAMS = "teams";
    public static final String LEAVE = "leave";
    public static final String BACKPACK = "backpack";
    public static final String GRENADE = "gravity_grenade";
    public static final String TRACKER = "tracker";

    public static final String KITS = "kits";
    public static final String VOTE = "vote";
    public static final String START = "start";
    public static final String GOLDEN_HEAD = "golden_head";

    private Items() {
    }

    /**
     * The plugin instance is the namespace, so an id written by create is only found by is under
     * the same plugin key.
     */
    public static NamespacedKey key(String name) {
        return new NamespacedKey(SurvivalGames.getInstance(), name);
    }

    /**
     * Create an item tagged with the given id, so it can be identified by {@link #is}.
     */
    public static ItemStack create(Material material, Component name, List<Component> lore, String id) {
        ItemStack item = ItemStack.of(material);
        item.editMeta(meta -> {
            meta.displayName(I.item(name));
            // Both the name and each lore line are passed through I.item before being set.
            meta.lore(lore.stream().map(I::item).toList());
            meta.getPersistentDataContainer().set(key("item"), PersistentDataType.STRING, id);
        });
        return item;
    }

    /**
     * The custom or item name of an item, falling back to its translatable name.
     */
    public static Component name(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        // Precedence: custom name first, then item name, then the translatable name from the
        // item's translation key.
        if (meta != null && meta.hasCustomName()) {
            return meta.customName();
        } else if (meta != null && meta.hasItemName()) {
            return meta.itemName();
        }
        return Component.translatable(item.translationKey());
    }

    public static boolean is(@Nullable ItemStack item, String id) {
        // Null, empty and untagged items are false; calling equals on id also covers a missing
        // tag, which reads as null.
        return item != null && !item.isEmpty()
                && id.equals(item.getPersistentDataContainer().get(key("item"), PersistentDataType.STRING));
    }

}
