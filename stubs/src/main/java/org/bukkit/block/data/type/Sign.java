package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Sign extends BlockData {
}
