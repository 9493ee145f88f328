package com.alessiodp.parties.api.interfaces;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Parties plugin API, not the real one: only what this project calls.
 */
public interface Party {

    UUID getId();

    UUID getLeader();

    Set<UUID> getMembers();
}
