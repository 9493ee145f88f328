package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerStopSpectatingEntityEvent extends PlayerEvent implements Cancellable {

    private boolean cancelled;

    public PlayerStopSpectatingEntityEvent(Player player, Entity spectatorTarget) {
        super(player);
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
