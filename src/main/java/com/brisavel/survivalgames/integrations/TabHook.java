/*
 * Keeps TAB from overwriting the tab list name, name tags and sidebar of players a game has taken
 * over, by storing a State per player and pushing it through TAB's managers. takeOver stores the
 * new state and calls apply with the previous one, so the tab list name is only rewritten when it
 * changed; release drops the state and undoes each change. A TAB load listener reapplies the
 * stored state of a tracked player from a scheduler task. Only the first API failure is logged.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.event.player.PlayerLoadEvent;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.scoreboard.ScoreboardManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TAB bridge. Sets the TAB tab list format name of players in games, pauses TAB's name tag handling
 * and hides TAB's sidebar if requested.
 */
class TabHook implements TabSupport {

    static final String PLUGIN = "TAB";

    // TAB uses the legacy format, so tab list names are serialized with '&' color codes and hex colors
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&').hexCharacter('#').hexColors().build();

    /**
     * A key here marks the player as taken over; the map is concurrent because the TAB event
     * callback reads it directly, outside the scheduled task.
     */
    private final Map<UUID, State> players = new ConcurrentHashMap<>();
    // players whose sidebar has been hidden by us
    private final Set<UUID> hiddenSidebars = new HashSet<>();
    /**
     * Set by the first caught API error, so warn logs once for the life of this hook.
     */
    private boolean failed;

    TabHook(SurvivalGames plugin) {
        // When TAB loads a tracked player, the full state is reapplied with before set to null,
        // which forces the tab list name to be rewritten; apply runs as a scheduler task on the
        // server thread.
        TabAPI.getInstance().getEventBus().register(PlayerLoadEvent.class, event -> {
            UUID uuid = event.getPlayer().getUniqueId();
            if (players.containsKey(uuid)) {
                Bukkit.getScheduler().runTask(plugin, () -> apply(uuid, null));
            }
        });
    }

    @Override
    public void takeOver(@NotNull Player player, @Nullable Component tabName, boolean sidebar) {
        // The name is serialized to a legacy string so equal names compare equal inside the
        // record; null keeps TAB's own name.
        State state = new State(tabName == null ? null : LEGACY.serialize(tabName), sidebar);
        State before = players.put(player.getUniqueId(), state);
        // An unchanged request skips all TAB calls; on the first call before is null, which never
        // equals state.
        if (state.equals(before)) {
            return;
        }
        apply(player.getUniqueId(), before);
    }

    private void apply(UUID uuid, @Nullable State before) {
        State state = players.get(uuid);
        TabPlayer tabPlayer = getTabPlayer(uuid);
        // Returns quietly if the player was released meanwhile or TAB hasn't loaded them yet; the
        // load listener reapplies later.
        if (state == null || tabPlayer == null) {
            return;
        }
        try {
            TabAPI api = TabAPI.getInstance();
            TabListFormatManager tabList = api.getTabListFormatManager();
            // The name is rewritten only when it differs from before; a non-null name blanks
            // prefix and suffix so only the name shows, a null one resets all three.
            if (tabList != null && (before == null || !Objects.equals(before.tabName(), state.tabName()))) {
                tabList.setPrefix(tabPlayer, state.tabName() == null ? null : "");
                tabList.setName(tabPlayer, state.tabName());
                tabList.setSuffix(tabPlayer, state.tabName() == null ? null : "");
            }
            NameTagManager nameTags = api.getNameTagManager();
            // Checked first so team handling is not paused a second time on repeated applies.
            if (nameTags != null && !nameTags.hasTeamHandlingPaused(tabPlayer)) {
                nameTags.pauseTeamHandling(tabPlayer);
            }
            ScoreboardManager sidebar = api.getScoreboardManager();
            if (sidebar != null) {
                // Only a sidebar that was visible and hidden here is recorded, so sidebar=false or
                // release shows it again only when this hook hid it.
                if (state.sidebar() && sidebar.hasScoreboardVisible(tabPlayer)) {
                    sidebar.setScoreboardVisible(tabPlayer, false, false);
                    hiddenSidebars.add(uuid);
                } else if (!state.sidebar() && hiddenSidebars.remove(uuid)) {
                    sidebar.setScoreboardVisible(tabPlayer, true, false);
                }
            }
        } catch (Exception | LinkageError ex) {
            warn(ex);
        }
    }

    @Override
    public void release(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        if (players.remove(uuid) == null) {
            return;
        }
        // Taken before the TAB player lookup, so the set is cleaned up even when the player is no
        // longer loaded.
        boolean hiddenSidebar = hiddenSidebars.remove(uuid);
        TabPlayer tabPlayer = getTabPlayer(uuid);
        if (tabPlayer == null) {
            return;
        }
        try {
            TabAPI api = TabAPI.getInstance();
            TabListFormatManager tabList = api.getTabListFormatManager();
            if (tabList != null) {
                tabList.setPrefix(tabPlayer, null);
                tabList.setName(tabPlayer, null);
                tabList.setSuffix(tabPlayer, null);
            }
            NameTagManager nameTags = api.getNameTagManager();
            if (nameTags != null && nameTags.hasTeamHandlingPaused(tabPlayer)) {
                nameTags.resumeTeamHandling(tabPlayer);
            }
            ScoreboardManager sidebar = api.getScoreboardManager();
            if (sidebar != null && hiddenSidebar) {
                sidebar.setScoreboardVisible(tabPlayer, true, false);
            }
        } catch (Exception | LinkageError ex) {
            warn(ex);
        }
    }

    private static @Nullable TabPlayer getTabPlayer(UUID uuid) {
        TabPlayer tabPlayer = TabAPI.getInstance().getPlayer(uuid);
        // A TAB player that exists but isn't loaded yet counts as absent.
        return tabPlayer != null && tabPlayer.isLoaded() ? tabPlayer : null;
    }

    private void warn(Throwable ex) {
        if (failed) {
            return;
        }
        failed = true;
        Debug.warn("TAB may overwrite the tab list or name tags of games, the API call failed: " + ex);
    }

    private record State(@Nullable String tabName, boolean sidebar) {
    }
}
