package org.bukkit.command;

import org.bukkit.block.Block;

/**
 * Stand-in for the server API type of this name, not the real one: a command block as a sender (cloud
 * checks for it; the stand-in server has none).
 */
public interface BlockCommandSender extends CommandSender {

    Block getBlock();
}
