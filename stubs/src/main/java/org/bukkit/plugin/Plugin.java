package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project (and cloud)
 * calls.
 */
public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
