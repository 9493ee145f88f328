package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.TabPlayer;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface NameTagManager {

    void pauseTeamHandling(TabPlayer player);

    void resumeTeamHandling(TabPlayer player);

    boolean hasTeamHandlingPaused(TabPlayer player);
}
