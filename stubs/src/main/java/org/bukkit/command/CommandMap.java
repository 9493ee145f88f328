package org.bukkit.command;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: the server's commands by label.
 */
public interface CommandMap {

    boolean register(String label, String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    @Nullable Command getCommand(String name);
}
