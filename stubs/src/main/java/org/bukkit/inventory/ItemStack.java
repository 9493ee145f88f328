/*
 * Holds a type, an amount and a private copy of the meta. Similarity and equality compare the
 * meta's serialized values, so a meta with nothing set equals no meta.
 */
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainerView;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for the server API type of this name, not the real one: a stack of a material with an optional meta
 * made by the server's item factory. The byte form is YAML text of the stacks' maps.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type, 1);
    }

    public static ItemStack of(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    public ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.amount = amount;
        return copy;
    }

    public String translationKey() {
        return type.translationKey();
    }

    public boolean hasItemMeta() {
        return !isEmpty() && !metaData().isEmpty();
    }

    /** The meta's values, empty for no meta; a meta with nothing set counts as no meta. */
    private Map<String, Object> metaData() {
        if (meta == null) return Map.of();
        Map<String, Object> data = new LinkedHashMap<>(meta.serialize());
        data.remove(ConfigurationSerialization.SERIALIZED_TYPE_KEY);
        return data;
    }

    /** A copy of the meta; changes reach the stack through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    /**
     * Always returns true here, unlike Bukkit, where false means the meta could not be applied to
     * this type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!metaClass.isInstance(current)) return false;
        consumer.accept(metaClass.cast(current));
        return setItemMeta(current);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public PersistentDataContainerView getPersistentDataContainer() {
        return getItemMeta().getPersistentDataContainer();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && metaData().equals(other.metaData());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaData());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }

    /**
     * Writes YAML text, unlike the server API, which writes a binary form. Null and empty stacks
     * become empty maps, and deserializeItemsFromBytes reads those back as empty().
     */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ItemStack item : items) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (item != null && !item.isEmpty()) {
                map.put("type", item.type.name());
                map.put("amount", item.amount);
                if (item.meta != null) map.put("meta", item.meta.serialize());
            }
            list.add(map);
        }
        return new Yaml().dump(list).getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(bytes, StandardCharsets.UTF_8));
        if (!(loaded instanceof List<?> list)) throw new IllegalArgumentException("Not serialized items");
        ItemStack[] items = new ItemStack[list.size()];
        for (int i = 0; i < items.length; i++) {
            Map<String, Object> map = (Map<String, Object>) list.get(i);
            if (map.isEmpty()) {
                items[i] = empty();
                continue;
            }
            items[i] = new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
            if (map.get("meta") instanceof Map<?, ?> meta)
                items[i].meta = (ItemMeta) ConfigurationSerialization.deserializeObject((Map<String, ?>) meta);
        }
        return items;
    }
}
