package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    public PlayerPortalEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }
}
