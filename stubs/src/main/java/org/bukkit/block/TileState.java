package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface TileState extends BlockState, PersistentDataHolder {
}
