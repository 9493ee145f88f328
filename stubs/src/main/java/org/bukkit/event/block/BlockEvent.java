package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class BlockEvent extends Event {

    protected Block block;

    public BlockEvent(Block theBlock) {
        block = theBlock;
    }

    public final Block getBlock() {
        return block;
    }
}
