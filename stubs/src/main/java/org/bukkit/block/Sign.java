package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Sign extends TileState {

    SignSide getSide(Side side);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
