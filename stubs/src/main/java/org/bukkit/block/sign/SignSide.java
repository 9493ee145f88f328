package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface SignSide {

    Component line(int index);

    void line(int index, Component line);
}
