package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class LightningStrikeEvent extends WeatherEvent implements Cancellable {

    private final LightningStrike bolt;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike bolt) {
        super(world);
        this.bolt = bolt;
    }

    public LightningStrike getLightning() {
        return bolt;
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
