package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Holds off what Essentials would break a game with (god mode, teleport commands) while a player
 * is in a game, and gives it back when they leave.
 */
public interface EssentialsSupport {

    EssentialsSupport NONE = new EssentialsSupport() {
        @Override
        public void joinGame(Player player, boolean spectator) {
        }

        @Override
        public void leaveGame(Player player) {
        }
    };

    void joinGame(Player player, boolean spectator);

    void leaveGame(Player player);

    static EssentialsSupport create(SurvivalGames plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled(EssentialsHook.PLUGIN)) {
            return NONE;
        }
        try {
            EssentialsHook hook = new EssentialsHook(plugin);
            Bukkit.getPluginManager().registerEvents(hook, plugin);
            Debug.info("Hooked into Essentials (god mode and teleports held off in games)");
            return hook;
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't hook into Essentials: " + ex);
            return NONE;
        }
    }

}
