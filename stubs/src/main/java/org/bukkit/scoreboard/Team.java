package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Team {

    String getName();

    NamedTextColor color();

    void color(NamedTextColor color);

    Set<String> getEntries();

    boolean hasEntry(String entry);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void unregister();
}
