package me.neznamy.tab.api.scoreboard;

import me.neznamy.tab.api.TabPlayer;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface ScoreboardManager {

    boolean hasScoreboardVisible(TabPlayer player);

    void setScoreboardVisible(TabPlayer player, boolean visible, boolean sendToggleMessage);
}
