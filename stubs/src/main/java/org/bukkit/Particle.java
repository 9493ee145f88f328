package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: the particles this project shows.
 */
public enum Particle {
    BLOCK,
    ELECTRIC_SPARK,
    END_ROD,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    HEART,
    NOTE,
    POOF,
    SOUL,
    SOUL_FIRE_FLAME,
    TOTEM_OF_UNDYING,
    WITCH
}
