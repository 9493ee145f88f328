package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power);
}
