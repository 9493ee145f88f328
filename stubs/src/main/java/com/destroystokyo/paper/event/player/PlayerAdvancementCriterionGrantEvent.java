package com.destroystokyo.paper.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerAdvancementCriterionGrantEvent extends PlayerEvent implements Cancellable {

    private boolean cancelled;

    public PlayerAdvancementCriterionGrantEvent(Player who, Advancement advancement, String criterion,
            AdvancementProgress advancementProgress) {
        super(who);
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
