package com.earth2me.essentials;

/**
 * Stand-in for the Essentials plugin API, not the real one: only what this project calls.
 */
public interface User {

    boolean isGodModeEnabled();

    void setGodModeEnabled(boolean enabled);
}
