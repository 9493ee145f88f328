package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;


    public FoodLevelChangeEvent(HumanEntity what, int level) {
        super(what);
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) entity;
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
