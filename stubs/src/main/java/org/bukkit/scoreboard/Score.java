package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Score {

    String getEntry();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void resetScore();

    Component customName();

    void customName(Component name);
}
