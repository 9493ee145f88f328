package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in server part, not the real server: runs tasks on server ticks ({@link #tick}), async tasks on a
 * thread pool.
 */
public class StandInScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int currentTick;

    public int getCurrentTick() {
        return currentTick;
    }

    /** Runs one server tick: every task whose time has come, in the order they were scheduled. */
    public void tick() {
        int now = ++currentTick;
        List<Task> due;
        synchronized (tasks) {
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.nextRun <= now).sorted(Comparator.comparingInt(Task::getTaskId)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", ex);
            }
            if (task.period > 0) task.nextRun = now + task.period;
            else task.cancelled = true;
        }
    }

    /** Cancels every task of the plugin (when it is disabled). */
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        }
    }

    public void shutdown() {
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Math.max turns a negative period into 1, so such a task repeats every tick here, whereas
        // CraftBukkit runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        // This task never enters the tick list, so cancelTask(id) and cancelTasks(plugin) do not
        // reach it, unlike Bukkit; only cancel() on the returned task stops it, and only if it has
        // not started yet.
        Task task = new Task(plugin, runnable, 0);
        task.future = async.submit(() -> {
            try {
                runnable.run();
            } catch (Throwable ex) {
                plugin.getLogger().log(Level.WARNING, "Async task #" + task.id + " for " + plugin.getName() + " generated an exception", ex);
            }
        });
        return task;
    }

    /** Starts the task on the thread pool each time its tick comes. */
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Each run is started as a fresh async task with a new id, so an exception in a run is
        // logged under that id rather than the id of the returned task.
        return schedule(plugin, () -> runTaskAsynchronously(plugin, task), delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.id == taskId).forEach(Task::cancel);
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        task.nextRun = currentTick + Math.max(1, delay);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;
        private Future<?> future;

        private Task(Plugin plugin, Runnable runnable, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }
    }
}
