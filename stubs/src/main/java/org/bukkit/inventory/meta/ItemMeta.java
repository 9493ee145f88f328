package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 * {@link #displayName()} and {@link #customName()} are the same custom name, as in Paper.
 */
public interface ItemMeta extends PersistentDataHolder, ConfigurationSerializable, Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasCustomName();

    Component customName();

    void customName(Component name);

    boolean hasItemName();

    Component itemName();

    void itemName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    ItemMeta clone();
}
