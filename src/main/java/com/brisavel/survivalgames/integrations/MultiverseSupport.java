/*
 * Removes from Multiverse-Core each world it knows whose name starts with the temporary-world
 * prefix, once per call to hook. Nothing happens without Multiverse-Core, and any failure,
 * including API classes that can't be loaded, is logged instead of thrown.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.GameWorld;

import org.bukkit.Bukkit;
import org.mvplugins.multiverse.core.MultiverseCoreApi;
import org.mvplugins.multiverse.core.world.WorldManager;

/**
 * Keeps Multiverse-Core from holding on to the plugin's temporary worlds, which are deleted right
 * after.
 */
public final class MultiverseSupport {

    private MultiverseSupport() {
    }

    public static void hook(SurvivalGames plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled("Multiverse-Core")) return;
        try {
            // The plugin object is cast to the Multiverse API to reach its world manager.
            WorldManager worlds = ((MultiverseCoreApi) Bukkit.getPluginManager().getPlugin("Multiverse-Core")).getWorldManager();
            // The names are copied first, since removeWorld changes the collection being looped
            // over.
            for (String name : java.util.List.copyOf(worlds.getWorldNames())) {
                if (name.startsWith(GameWorld.TEMP_PREFIX)) {
                    worlds.removeWorld(name);
                    Debug.info("Removed the temporary world " + name + " from Multiverse");
                }
            }
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't keep Multiverse off the temporary worlds: " + ex);
        }
    }

}
