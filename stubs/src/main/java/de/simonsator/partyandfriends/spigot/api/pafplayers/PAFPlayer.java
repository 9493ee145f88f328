package de.simonsator.partyandfriends.spigot.api.pafplayers;

import java.util.UUID;

/**
 * Stand-in for the Party and Friends (Spigot) API, not the real one: only what this project calls.
 */
public interface PAFPlayer {

    UUID getUniqueId();
}
