package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface TabListFormatManager {

    void setPrefix(TabPlayer player, String prefix);

    void setName(TabPlayer player, String customName);

    void setSuffix(TabPlayer player, String suffix);
}
