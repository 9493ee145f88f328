/*
 * Unlike Bukkit's event, this one keeps no new exp, new level or keep-level settings, only the
 * message and keep-inventory flag.
 */
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return getEntity();
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}
