package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {

    private final Entity clickedEntity;
    private boolean cancelled;

    public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
        super(who);
        this.clickedEntity = clickedEntity;
    }

    public Entity getRightClicked() {
        return clickedEntity;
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
