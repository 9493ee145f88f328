package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerArmSwingEvent extends PlayerEvent implements Cancellable {

    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerArmSwingEvent(Player player, EquipmentSlot hand) {
        super(player);
        this.hand = hand;
    }

    public EquipmentSlot getHand() {
        return hand;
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
