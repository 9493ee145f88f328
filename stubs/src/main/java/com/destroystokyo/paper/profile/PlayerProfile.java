package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface PlayerProfile {

    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
