package de.simonsator.partyandfriends.spigot.api.party;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;

/**
 * Stand-in for the Party and Friends (Spigot) API, not the real one: only what this project calls.
 */
public abstract class PartyManager {

    private static PartyManager instance;

    public static PartyManager getInstance() {
        return instance;
    }

    public static void setInstance(PartyManager manager) {
        instance = manager;
    }

    public abstract PlayerParty getParty(PAFPlayer player);
}
