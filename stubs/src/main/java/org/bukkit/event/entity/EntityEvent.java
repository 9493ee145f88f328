package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(Entity what) {
        entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
