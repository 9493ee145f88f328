package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockPistonExtendEvent extends BlockPistonEvent {

    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, direction);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
