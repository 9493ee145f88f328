package org.bukkit.event.block;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
