package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Projectile extends Entity {

    ProjectileSource getShooter();

    void setShooter(ProjectileSource source);
}
