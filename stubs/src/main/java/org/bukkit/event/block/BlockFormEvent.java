package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockFormEvent extends BlockGrowEvent {

    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }
}
