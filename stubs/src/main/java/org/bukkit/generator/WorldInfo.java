package org.bukkit.generator;

import java.util.UUID;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface WorldInfo {

    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();
}
