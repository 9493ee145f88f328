package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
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
