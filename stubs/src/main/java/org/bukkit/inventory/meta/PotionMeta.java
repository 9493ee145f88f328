package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface PotionMeta extends ItemMeta {

    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
