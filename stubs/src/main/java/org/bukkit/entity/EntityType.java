package org.bukkit.entity;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum EntityType {
    SILVERFISH(Silverfish.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
