package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerChangedWorldEvent extends PlayerEvent {

    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    public World getFrom() {
        return from;
    }
}
