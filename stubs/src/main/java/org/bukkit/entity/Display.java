package org.bukkit.entity;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    void setTeleportDuration(int duration);

    enum Billboard {
        FIXED, CENTER
    }
}
