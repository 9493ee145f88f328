package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerQuitEvent extends PlayerEvent {

    private final Component quitMessage;

    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() {
        return quitMessage;
    }
}
