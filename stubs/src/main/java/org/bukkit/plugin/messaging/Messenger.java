package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: the plugin message channels plugins use.
 */
public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
}
