package org.bukkit.event.inventory;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
