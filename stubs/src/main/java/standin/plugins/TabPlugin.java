package standin.plugins;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.event.EventBus;
import me.neznamy.tab.api.event.EventHandler;
import me.neznamy.tab.api.event.TabEvent;
import me.neznamy.tab.api.event.player.PlayerLoadEvent;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.scoreboard.ScoreboardManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for TAB, not the real one: records per player the tab list prefix, name and suffix set
 * through its API, whether name tag handling is paused and whether its sidebar shows; a player is loaded
 * (PlayerLoadEvent) when they join. Console verb {@code PLAYER tab} prints that record.
 */
public class TabPlugin extends JavaPlugin implements Listener {

    private static final class State implements TabPlayer {
        private final UUID id;
        private String prefix;
        private String name;
        private String suffix;
        private boolean paused;
        private boolean sidebar = true;

        private State(UUID id) {
            this.id = id;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        /**
         * Always true here, even before the join event; TAB reports false until it has loaded the
         * player.
         */
        @Override
        public boolean isLoaded() {
            return true;
        }
    }

    private final Map<UUID, State> players = new ConcurrentHashMap<>();
    private final List<EventHandler<PlayerLoadEvent>> loadHandlers = new CopyOnWriteArrayList<>();

    private final class Api extends TabAPI implements EventBus, TabListFormatManager, NameTagManager, ScoreboardManager {
        /**
         * Makes and keeps a record for any UUID, even one that never joined, where TAB gives null
         * for a player it has not loaded.
         */
        @Override
        public TabPlayer getPlayer(UUID id) {
            return players.computeIfAbsent(id, State::new);
        }

        /**
         * Keeps only PlayerLoadEvent handlers and silently drops the rest, unlike TAB, whose event
         * bus delivers every event type it supports.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <E extends TabEvent> void register(Class<E> type, EventHandler<E> handler) {
            if (type == PlayerLoadEvent.class) loadHandlers.add((EventHandler<PlayerLoadEvent>) handler);
        }

        @Override
        public EventBus getEventBus() {
            return this;
        }

        @Override
        public TabListFormatManager getTabListFormatManager() {
            return this;
        }

        @Override
        public NameTagManager getNameTagManager() {
            return this;
        }

        @Override
        public ScoreboardManager getScoreboardManager() {
            return this;
        }

        @Override
        public void setPrefix(TabPlayer player, String prefix) {
            ((State) player).prefix = prefix;
        }

        @Override
        public void setName(TabPlayer player, String customName) {
            ((State) player).name = customName;
        }

        @Override
        public void setSuffix(TabPlayer player, String suffix) {
            ((State) player).suffix = suffix;
        }

        @Override
        public void pauseTeamHandling(TabPlayer player) {
            ((State) player).paused = true;
        }

        @Override
        public void resumeTeamHandling(TabPlayer player) {
            ((State) player).paused = false;
        }

        @Override
        public boolean hasTeamHandlingPaused(TabPlayer player) {
            return ((State) player).paused;
        }

        @Override
        public boolean hasScoreboardVisible(TabPlayer player) {
            return ((State) player).sidebar;
        }

        /**
         * sendToggleMessage is ignored here; TAB sends the player its toggle message when it is
         * true.
         */
        @Override
        public void setScoreboardVisible(TabPlayer player, boolean visible, boolean sendToggleMessage) {
            ((State) player).sidebar = visible;
        }
    }

    @Override
    public void onEnable() {
        Api api = new Api();
        TabAPI.setInstance(api);
        getServer().getPluginManager().registerEvents(this, this);
        StandInServer.get().playerVerb("tab", (player, args) -> {
            State state = (State) api.getPlayer(player.getUniqueId());
            StandInServer.get().print(getName(), player.getName() + ": prefix=" + state.prefix + " name=" + state.name
                    + " suffix=" + state.suffix + " nametags=" + (state.paused ? "paused" : "TAB") + " sidebar=" + (state.sidebar ? "shown" : "hidden"));
        });
    }

    @org.bukkit.event.EventHandler
    public void onJoin(PlayerJoinEvent event) {
        TabPlayer player = TabAPI.getInstance().getPlayer(event.getPlayer().getUniqueId());
        loadHandlers.forEach(handler -> handler.handle(() -> player));
    }
}
