package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: cloud listens for it; the stand-in
 * server calls it when a player joins, before the join event.
 */
public class PlayerLoginEvent extends PlayerEvent {

    public PlayerLoginEvent(Player player) {
        super(player);
    }
}
