package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockDropItemEvent extends BlockEvent implements Cancellable {

    private final List<Item> items;
    private boolean cancelled;

    public BlockDropItemEvent(Block block, BlockState blockState, Player player, List<Item> items) {
        super(block);
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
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
