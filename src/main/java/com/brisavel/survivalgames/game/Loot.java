package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Loot-Tabellen aus loot.yml. Die Tabellen werden neu eingelesen, sobald sich die
 * geladenen Daten der Datei ändern.
 */
public class Loot {

    private final SurvivalGames plugin;
    private @Nullable YamlConfiguration source; //für Änderungserkennung
    private Map<String, List<Entry>> tables = Map.of();

    public Loot(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    private YamlConfiguration data() {
        YamlConfiguration data = plugin.getFileManager().getLootFile().getData();
        // Tables are rebuilt only when the file manager hands out a different YamlConfiguration
        // instance; the check is by identity, so edits inside the same instance are not picked up.
        if (data != source) {
            source = data;
            Map<String, List<Entry>> parsed = new HashMap<>();
            for (String key : data.getKeys(false)) {
                // Keys whose value is not a non-empty list of maps, such as center-radius or
                // upgrades, never become tables.
                if (!data.getMapList(key).isEmpty()) {
                    parsed.put(key.toLowerCase(Locale.ROOT), parse(data, key));
                }
            }
            // The new map is swapped in whole, so a reader sees either the old tables or the new
            // ones, never a partly built map.
            tables = parsed;
        }
        return data;
    }

    /**
     * Radius um die Mitte, in dem Kisten als "in der Mitte" gelten; nie negativ.
     */
    public double getCenterRadius() {
        return Math.max(0, data().getDouble("center-radius"));
    }

    /**
     * Einträge der Tabelle "center" oder "normal".
     */
    public List<Entry> getEntries(boolean center) {
        return getTable(center ? "center" : "normal");
    }

    /**
     * Einträge der namentlichen Tabelle - fällt auf die normale zurück, wenn
     * die Tabelle fehlt oder leer ist.
     */
    public List<Entry> getTable(String name) {
        data();
        List<Entry> table = tables.get(name.toLowerCase(Locale.ROOT));
        // An empty table counts as missing, so "center" with every entry rejected still yields
        // "normal" loot; with no usable "normal" the result is an empty list.
        return table != null && !table.isEmpty() ? table : tables.getOrDefault("normal", List.of());
    }

    /**
     * Loot-Tabelle für einen Kistentyp beim x-ten Nachfüllen.
     * "containers" ordnet Kistentypen eine namentliche Tabelle zu (Default
     * "normal"); in der Mitte wird aus "normal" "center", falls vorhanden.
     * Unter "upgrades" greift die Tabelle des höchsten Schlüssels, der die
     * Nachfüllungszahl nicht übersteigt.
     */
    public String getTableName(org.bukkit.Material type, boolean center, int refills) {
        YamlConfiguration data = data();
        String table = data.getString("containers." + type.getKey().getKey(), "normal").toLowerCase(Locale.ROOT);
        // The switch to "center" happens only for the default table name and only when a
        // non-empty-list "center" key was parsed.
        if (center && table.equals("normal") && tables.containsKey("center")) table = "center";
        var upgrades = data.getConfigurationSection("upgrades");
        if (upgrades == null) return table;
        // Keys of 0 or below can never win, because a key must be strictly greater than best,
        // which starts at 0.
        int best = 0;
        String upgrade = null;
        for (String key : upgrades.getKeys(false)) {
            try {
                int after = Integer.parseInt(key.trim());
                String name = upgrades.getString(key + "." + table);
                // Example: keys 2 and 5 with refills 4 pick key 2; with refills 5 key 5 wins. Keys
                // that are not integers are skipped.
                if (after <= refills && after > best && name != null && !name.isBlank()) {
                    best = after;
                    upgrade = name;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return upgrade == null ? table : upgrade.toLowerCase(Locale.ROOT);
    }

    private static List<Entry> parse(YamlConfiguration data, String key) {
        List<Entry> entries = new ArrayList<>();
        for (var map : data.getMapList(key)) {
            Object itemName = map.get("item");
            if (itemName == null) continue;
            ItemStack item = parseItem(itemName.toString());
            if (item == null) {
                Debug.warn("Unknown item '" + itemName + "' in loot.yml (" + key + ")");
                continue;
            }
            int min = 1, max = 1;
            Object amount = map.get("amount");
            if (amount != null) {
                // Only the first dash splits, so "2-4" gives 2 and 4, while "-3" fails to parse
                // and keeps the defaults of 1.
                String[] range = amount.toString().trim().split("-", 2);
                try {
                    min = Integer.parseInt(range[0].trim());
                    max = range.length > 1 ? Integer.parseInt(range[1].trim()) : min;
                } catch (NumberFormatException ex) {
                    Debug.warn("Invalid amount '" + amount + "' of item '" + itemName + "' in loot.yml");
                }
            }
            // Weights that are not numbers count as 1; a weight of 0 or below drops the entry
            // entirely.
            int weight = map.get("weight") instanceof Number number ? number.intValue() : 1;
            if (weight <= 0) continue;
            // Reversed bounds are swapped and both are raised to at least 1, so "5-2" becomes 2 to
            // 5 and "0" becomes 1 to 1.
            entries.add(new Entry(item, Math.max(1, Math.min(min, max)), Math.max(1, Math.max(min, max)), weight));
        }
        return entries;
    }

    /**
     * Item aus der Syntax von createItemStack oder, falls das scheitert, aus
     * einem Materialnamen; null, wenn nichts davon passt.
     */
    public static @Nullable ItemStack parseItem(String text) {
        try {
            ItemStack item = Bukkit.getItemFactory().createItemStack(text.trim());
            // An empty result from the factory falls through to the material lookup instead of
            // being returned.
            if (!item.isEmpty()) return item;
        } catch (RuntimeException ignored) {
        }
        Material material = Material.matchMaterial(text.trim().toUpperCase(Locale.ROOT));
        return material != null && material.isItem() && !material.isAir() ? ItemStack.of(material) : null;
    }

    /**
     * Füllt eine Inventoryseite mit Loot - gewichtet, an zufälligen freien Slots.
     */
    public void fill(org.bukkit.inventory.Inventory inventory, boolean center) {
        fill(inventory, center ? "center" : "normal");
    }

    /**
     * Füllt eine Inventoryseite aus einer namentlichen Tabelle.
     */
    public void fill(org.bukkit.inventory.Inventory inventory, String table) {
        YamlConfiguration data = data();
        fill(inventory, getTable(table), data.getInt("items.min", 3), data.getInt("items.max", 6));
    }

    /**
     * Füllt das Inventory eines Supply Drops - fällt auf center zurück, solange
     * keine eigene Tabelle konfiguriert ist.
     */
    public void fillSupply(org.bukkit.inventory.Inventory inventory) {
        YamlConfiguration data = data();
        List<Entry> supply = tables.getOrDefault("supply", List.of());
        fill(inventory, supply.isEmpty() ? getEntries(true) : supply, data.getInt("supply-items.min", 5), data.getInt("supply-items.max", 8));
    }

    private static void fill(org.bukkit.inventory.Inventory inventory, List<Entry> entries,
                             int minItems, int maxItems) {
        // The inventory is cleared first, so an empty table leaves it empty rather than keeping
        // earlier contents.
        inventory.clear();
        if (entries.isEmpty()) return;
        // A negative minimum becomes 0 and a maximum below the minimum is raised to it, so nextInt
        // always gets a non-empty range.
        int min = Math.max(0, minItems), max = Math.max(min, maxItems);
        var random = ThreadLocalRandom.current();
        // The count is capped at the inventory size, so drawing slots without repetition never
        // runs out.
        int count = Math.min(random.nextInt(min, max + 1), inventory.getSize());
        // Every entry has weight of at least 1, so the total is positive and nextInt(totalWeight)
        // is valid.
        int totalWeight = entries.stream().mapToInt(Entry::weight).sum();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) slots.add(i);
        for (int i = 0; i < count; i++) {
            int roll = random.nextInt(totalWeight);
            // This fallback is never reached while the weights sum to totalWeight; a roll of 0 to
            // w1-1 picks the first entry, the next w2 values pick the second, and so on.
            Entry chosen = entries.getLast();
            for (Entry entry : entries) {
                roll -= entry.weight();
                if (roll < 0) {
                    chosen = entry;
                    break;
                }
            }
            // Removing the drawn slot keeps each slot in use only once per fill.
            int slot = slots.remove(random.nextInt(slots.size()));
            inventory.setItem(slot, chosen.create());
        }
    }

    /**
     * Ein Loot-Eintrag; min und max werden beim Einlesen auf 1 <= min <= max gebracht.
     */
    public record Entry(ItemStack item, int min, int max, int weight) {

        ItemStack create() {
            ItemStack stack = item.clone();
            // The amount is clamped to the item's stack size, so a max of 100 on a 16-stack item
            // yields at most 16.
            stack.setAmount(Math.clamp(ThreadLocalRandom.current().nextInt(min, max + 1), 1, stack.getMaxStackSize()));
            return stack;
        }
    }
}
