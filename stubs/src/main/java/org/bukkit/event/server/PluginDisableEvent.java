package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: called when a plugin is disabled
 * (cloud listens for it).
 */
public class PluginDisableEvent extends Event {

    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
