package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class PlayerEvent extends Event {

    protected Player player;

    public PlayerEvent(Player who) {
        player = who;
    }

    public PlayerEvent(Player who, boolean async) {
        super(async);
        player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
