package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private final List<BlockState> blocks;
    private boolean cancelled;

    public StructureGrowEvent(Location location, boolean bonemeal, Player player, List<BlockState> blocks) {
        super(location.getWorld());
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks() {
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
