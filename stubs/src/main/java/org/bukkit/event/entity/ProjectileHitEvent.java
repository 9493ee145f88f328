package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {

    private final Block hitBlock;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitBlock = hitBlock;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Block getHitBlock() {
        return hitBlock;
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
