package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: a scheduled task.
 */
public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
