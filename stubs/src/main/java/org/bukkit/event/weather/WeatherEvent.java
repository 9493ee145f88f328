package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class WeatherEvent extends Event {

    protected World world;

    public WeatherEvent(World where) {
        world = where;
    }

    public final World getWorld() {
        return world;
    }
}
