package com.brisavel.survivalgames.files;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

/**
 * Runs disk work off the server thread, one job at a time per folder.
 *
 * <p>All jobs of one folder run one after another in the submission order. A job
 * which fails does not affect the ones waiting: every job waits via
 * {@code handle} for the completion of the earlier ones, failed or not.
 *
 * <p>The daemon threads are spawned on demand.
 */
public final class FileJobs {

    /**
     * The last still running job per folder, a finished job removes itself from
     * the map.
     */
    private static final Map<String, CompletableFuture<Void>> LAST = new ConcurrentHashMap<>();

    /** Spawned on the first job only. */
    @Nullable
    private static ExecutorService service;

    /** Replaces the threads during the tests. */
    @Nullable
    private static Executor testExecutor;

    private FileJobs() {
    }

    /**
     * Replaces the threads, used in the tests. Pass null for the real threads again.
     */
    public static void setExecutor(@Nullable Executor executor) {
        testExecutor = executor;
        LAST.clear();
    }

    /**
     * Synchronized so concurrent first jobs create only one pool.
     */
    private static synchronized Executor executor() {
        if (testExecutor != null)
            return testExecutor;
        if (service == null) {
            AtomicInteger number = new AtomicInteger();
            // Daemon threads don't keep the JVM alive, which is why shutdown waits through
            // awaitAll.
            service = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "SurvivalGames Files #" + number.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        return service;
    }

    private static String key(File folder) {
        // Normalized absolute paths make "maps/a" and "./maps/../maps/a" share one queue.
        return folder.getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * Runs a disk job after all earlier jobs of these folders did.
     */
    public static CompletableFuture<Void> run(Runnable job, File... folders) {
        // A job on several folders waits for the last job of each of them.
        CompletableFuture<?>[] before = new CompletableFuture[folders.length];
        for (int i = 0; i < folders.length; i++)
            before[i] = LAST.getOrDefault(key(folders[i]), CompletableFuture.completedFuture(null));
        // waits for a failed job too
        CompletableFuture<Void> future = CompletableFuture.allOf(before)
                .handle((result, error) -> (Void) null)
                .thenRunAsync(job, executor());
        for (File folder : folders) {
            String key = key(folder);
            // The new job becomes the tail of every one of its folders before returning, so the
            // next submission chains after it.
            LAST.put(key, future);
            // removing by the value keeps a newer job of the folder in the map
            future.whenComplete((result, error) -> LAST.remove(key, future));
        }
        return future;
    }

    /**
     * Waits until the last job of a folder is done. Failures are ignored here.
     */
    public static void await(File folder) {
        // Only the latest job is joined, which itself waited for all earlier jobs of that folder.
        CompletableFuture<Void> last = LAST.get(key(folder));
        if (last == null) return;
        try {
            last.join();
        } catch (CompletionException ignored) {
        }
    }

    /**
     * Waits up to the given time for all jobs to finish, warns if some are still running.
     */
    public static void awaitAll(long millis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // A snapshot, jobs submitted while waiting are not waited for.
        CompletableFuture<Void>[] jobs = LAST.values().toArray(CompletableFuture[]::new);
        for (CompletableFuture<Void> job : jobs) {
            try {
                // One deadline covers all jobs, each later wait gets only what is left, never
                // below zero.
                job.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (ExecutionException | CancellationException ignored) {
            } catch (TimeoutException e) {
                Debug.warn("File jobs are still running, the server doesn't wait for them");
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the task on the server thread, directly on an already server thread.
     *
     * <p>Without an enabled plugin, or if the scheduler refuses the task, the task
     * is skipped silently.
     */
    public static void onServerThread(Runnable task) {
        // errors of the task are warned, not thrown
        Runnable safe = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Debug.warn("Error after a file job", e);
            }
        };
        // On the server thread the task runs at once, before this method returns.
        if (Bukkit.isPrimaryThread()) {
            safe.run();
            return;
        }
        SurvivalGames plugin = SurvivalGames.getInstance();
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            // The scheduler can throw while the plugin is shutting down, the task is dropped then.
            Bukkit.getScheduler().runTask(plugin, safe);
        } catch (RuntimeException ignored) {
        }
    }

}
