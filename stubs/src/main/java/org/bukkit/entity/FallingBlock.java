package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface FallingBlock extends Entity {

    void setBlockData(BlockData data);

    void setDropItem(boolean drop);

    void setHurtEntities(boolean hurtEntities);
}
