package de.simonsator.partyandfriends.spigot.api.pafplayers;

import java.util.UUID;

/**
 * Stand-in for the Party and Friends (Spigot) API, not the real one: only what this project calls.
 */
public abstract class PAFPlayerManager {

    private static PAFPlayerManager instance;

    public static PAFPlayerManager getInstance() {
        return instance;
    }

    public static void setInstance(PAFPlayerManager manager) {
        instance = manager;
    }

    public abstract PAFPlayer getPlayer(UUID player);
}
