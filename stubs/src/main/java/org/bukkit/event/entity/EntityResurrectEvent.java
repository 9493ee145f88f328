package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class EntityResurrectEvent extends EntityEvent implements Cancellable {

    private final EquipmentSlot hand;
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        super(what);
        this.hand = hand;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public EquipmentSlot getHand() {
        return hand;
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
