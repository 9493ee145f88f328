package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface EnchantmentStorageMeta extends ItemMeta {

    boolean hasStoredEnchants();

    Map<Enchantment, Integer> getStoredEnchants();

    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeStoredEnchant(Enchantment enchantment);
}
