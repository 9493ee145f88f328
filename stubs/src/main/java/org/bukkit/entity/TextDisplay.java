package org.bukkit.entity;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface TextDisplay extends Display {

    Component text();

    void text(Component text);

    void setLineWidth(int width);
}
