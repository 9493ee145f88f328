package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Directional extends BlockData {

    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
