package org.bukkit.block;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Skull extends TileState {

    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);
}
