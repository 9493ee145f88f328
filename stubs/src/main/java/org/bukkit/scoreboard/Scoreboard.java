package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Scoreboard {

    Objective registerNewObjective(String name, Criteria criteria, Component displayName, RenderType renderType);

    Objective getObjective(String name);

    Set<String> getEntries();

    void resetScores(String entry);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    Set<Team> getTeams();
}
