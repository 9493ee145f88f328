package org.mvplugins.multiverse.core;

import org.mvplugins.multiverse.core.world.WorldManager;

/**
 * Stand-in for the Multiverse-Core API, not the real one: only what this project calls.
 */
public interface MultiverseCoreApi {

    WorldManager getWorldManager();
}
