package org.bukkit.event;

/**
 * Stand-in for the server API type of this name, not the real one: an event a listener can cancel.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
