package standin;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in server part, not the real server: makes item metas of the right kind for a material, and reads item
 * text "[minecraft:]id" with an optional "[enchantments={name:level,...}]" component.
 */
public class StandInItemFactory implements ItemFactory {

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        return switch (material.name()) {
            case "PLAYER_HEAD" -> new StandInItemMeta.Skull();
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW" -> new StandInItemMeta.Potion();
            case "FIREWORK_ROCKET" -> new StandInItemMeta.Firework();
            case "ENCHANTED_BOOK" -> new StandInItemMeta.EnchantedBook();
            // Any other material gets the plain meta here, whereas Bukkit gives many other
            // materials their own meta kind, such as books or banners.
            default -> new StandInItemMeta();
        };
    }

    @Override
    public ItemStack createItemStack(String input) {
        int bracket = input.indexOf('[');
        String id = (bracket < 0 ? input : input.substring(0, bracket)).trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        Material material = Material.matchMaterial(id.toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem()) throw new IllegalArgumentException("Unknown item: " + input);
        ItemStack item = ItemStack.of(material);
        if (bracket < 0) return item;
        String components = input.substring(bracket + 1, input.lastIndexOf(']')).trim();
        if (components.isEmpty()) return item;
        // Only enchantments are read, unlike the real parser, which takes any item component.
        if (!components.startsWith("enchantments={") || !components.endsWith("}"))
            throw new IllegalArgumentException("Unsupported item components: " + components);
        ItemMeta meta = item.getItemMeta();
        for (String entry : components.substring("enchantments={".length(), components.length() - 1).split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length < 2) throw new IllegalArgumentException("Bad enchantment: " + entry);
            String level = parts[parts.length - 1].trim();
            String name = entry.trim().substring(0, entry.trim().length() - level.length() - 1).trim();
            meta.addEnchant(Enchantment.getByKey(NamespacedKey.fromString(name)), Integer.parseInt(level), true);
        }
        item.setItemMeta(meta);
        return item;
    }
}
