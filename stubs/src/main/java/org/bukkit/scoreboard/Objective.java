package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Objective {

    String getName();

    Component displayName();

    void displayName(Component displayName);

    void setDisplaySlot(DisplaySlot slot);

    DisplaySlot getDisplaySlot();

    void numberFormat(NumberFormat format);

    Score getScore(String entry);

    void unregister();
}
