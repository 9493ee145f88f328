package com.alessiodp.parties.api.interfaces;

import java.util.UUID;

/**
 * Stand-in for the Parties plugin API, not the real one: only what this project calls.
 */
public interface PartyPlayer {

    UUID getPartyId();
}
