package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BrewEvent extends BlockEvent implements Cancellable {

    private final List<ItemStack> results;
    private boolean cancelled;

    public BrewEvent(Block brewer, Inventory contents, List<ItemStack> results, int fuelLevel) {
        super(brewer);
        this.results = results;
    }

    public List<ItemStack> getResults() {
        return results;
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
