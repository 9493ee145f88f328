package de.oliver.fancynpcs.api;

/**
 * Stand-in for the FancyNpcs API, not the real one: only what this project calls.
 */
public interface NpcData {

    String getName();

    String getDisplayName();

    void setDisplayName(String displayName);
}
