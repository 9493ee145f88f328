package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface CommandSender extends Audience {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
