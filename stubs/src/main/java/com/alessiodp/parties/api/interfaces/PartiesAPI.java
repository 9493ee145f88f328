package com.alessiodp.parties.api.interfaces;

import java.util.UUID;

/**
 * Stand-in for the Parties plugin API, not the real one: only what this project calls.
 */
public interface PartiesAPI {

    PartyPlayer getPartyPlayer(UUID player);

    Party getParty(UUID id);
}
