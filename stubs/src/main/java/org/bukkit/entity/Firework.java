package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Firework extends Projectile {

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    void detonate();
}
