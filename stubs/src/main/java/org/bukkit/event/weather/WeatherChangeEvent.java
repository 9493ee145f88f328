package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class WeatherChangeEvent extends WeatherEvent implements Cancellable {

    private final boolean to;
    private boolean cancelled;

    public WeatherChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toWeatherState() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
