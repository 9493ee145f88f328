package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mediates name tags, the tab list name and the sidebar between SurvivalGames games and TAB,
 * so TAB doesn't overwrite them.
 */
public interface TabSupport {

    TabSupport NONE = new TabSupport() {
        @Override
        public void takeOver(@NotNull Player player, @Nullable Component tabName, boolean sidebar) {
        }

        @Override
        public void release(@NotNull Player player) {
        }
    };

    /**
     * Show the given tab list name (without prefix or suffix), so TAB doesn't overwrite it, and take
     * over name tags and the sidebar from it. Call {@link #takeOver} again whenever the tab list name changes.
     *
     * @param tabName the player's tab list display name, null to keep TAB's own
     * @param sidebar true to hide TAB's sidebar while it hosts the player
     */
    void takeOver(@NotNull Player player, @Nullable Component tabName, boolean sidebar);

    /**
     * Give name tags back to TAB and reset whatever {@link #takeOver} changed.
     */
    void release(@NotNull Player player);

    static TabSupport create(SurvivalGames plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled(TabHook.PLUGIN)) {
            return NONE;
        }
        try {
            TabSupport hook = new TabHook(plugin);
            Debug.info("Hooked into TAB (tab list names, name tags and sidebar in games)");
            return hook;
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't hook into TAB, it may overwrite the tab list and name tags in games: " + ex);
            return NONE;
        }
    }

}
