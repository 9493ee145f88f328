package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerJoinEvent extends PlayerEvent {

    private final Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public Component joinMessage() {
        return joinMessage;
    }
}
