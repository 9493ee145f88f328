package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: a command owned by a plugin.
 */
public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
