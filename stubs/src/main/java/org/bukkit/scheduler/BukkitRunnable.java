/*
 * Keeps the runnable's one scheduled task; a repeat scheduling call here reaches the scheduler
 * before throwing, while Bukkit throws first and schedules nothing.
 */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: a task that can cancel itself.
 */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public synchronized BukkitTask runTask(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized boolean isCancelled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.isCancelled();
    }

    private BukkitTask setup(BukkitTask task) {
        if (this.task != null) throw new IllegalStateException("Already scheduled as " + this.task.getTaskId());
        this.task = task;
        return task;
    }
}
