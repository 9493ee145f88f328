/*
 * Unlike Bukkit, which also keeps the placed-against block, build flag and hand, the constructor
 * drops those three arguments.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final BlockState replacedBlockState;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand,
            Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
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
