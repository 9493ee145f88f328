package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class WorldEvent extends Event {

    private final World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
