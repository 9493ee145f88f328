package org.mvplugins.multiverse.core.world;

import java.util.Collection;

/**
 * Stand-in for the Multiverse-Core API, not the real one: only what this project calls.
 */
public interface WorldManager {

    /** The names of the worlds Multiverse knows, loaded or not. */
    Collection<String> getWorldNames();

    /** Forgets a world: Multiverse neither loads nor keeps it any more. */
    void removeWorld(String name);
}
