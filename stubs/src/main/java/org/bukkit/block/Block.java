package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    boolean breakNaturally();

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    Block getRelative(int x, int y, int z);

    Block getRelative(BlockFace face);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    boolean isLiquid();

    boolean isPassable();

    BoundingBox getBoundingBox();
}
