package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockBurnEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
        super(block);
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
