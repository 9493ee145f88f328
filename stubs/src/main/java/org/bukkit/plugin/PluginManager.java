package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: plugins by name and the event bus.
 */
public interface PluginManager {

    @Nullable Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(@Nullable Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
