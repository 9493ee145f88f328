package de.simonsator.partyandfriends.spigot.api.party;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;

import java.util.List;

/**
 * Stand-in for the Party and Friends (Spigot) API, not the real one: only what this project calls.
 */
public interface PlayerParty {

    PAFPlayer getLeader();

    List<PAFPlayer> getAllPlayers();
}
