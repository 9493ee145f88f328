package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();

    BlockData clone();
}
