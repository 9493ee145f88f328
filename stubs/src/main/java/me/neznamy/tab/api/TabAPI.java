package me.neznamy.tab.api;

import java.util.UUID;
import me.neznamy.tab.api.event.EventBus;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.scoreboard.ScoreboardManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public abstract class TabAPI {

    private static TabAPI instance;

    public static TabAPI getInstance() {
        if (instance == null) throw new IllegalStateException("TAB is not loaded");
        return instance;
    }

    /** Set by the TAB plugin when it loads. */
    public static void setInstance(TabAPI api) {
        instance = api;
    }

    public abstract TabPlayer getPlayer(UUID id);

    public abstract EventBus getEventBus();

    public abstract TabListFormatManager getTabListFormatManager();

    public abstract NameTagManager getNameTagManager();

    public abstract ScoreboardManager getScoreboardManager();
}
