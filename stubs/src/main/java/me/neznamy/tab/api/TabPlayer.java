package me.neznamy.tab.api;

import java.util.UUID;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface TabPlayer {

    UUID getUniqueId();

    boolean isLoaded();
}
