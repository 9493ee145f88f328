package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface BlockState {

    Block getBlock();

    Material getType();

    BlockData getBlockData();

    boolean update();
}
