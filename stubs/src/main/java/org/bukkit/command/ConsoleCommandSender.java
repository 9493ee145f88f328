package org.bukkit.command;

/**
 * Stand-in for the server API type of this name, not the real one: the server console as a sender.
 */
public interface ConsoleCommandSender extends CommandSender {
}
