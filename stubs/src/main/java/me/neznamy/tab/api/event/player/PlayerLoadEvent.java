package me.neznamy.tab.api.event.player;

import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.event.TabEvent;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface PlayerLoadEvent extends TabEvent {

    TabPlayer getPlayer();
}
