package org.bukkit.scoreboard;

/**
 * Stand-in for the server API type of this name, not the real one: what an objective counts.
 */
public interface Criteria {

    Criteria DUMMY = () -> "dummy";

    String getName();
}
