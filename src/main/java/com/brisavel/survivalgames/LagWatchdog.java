package com.brisavel.survivalgames;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Watches the server thread: every 100 ms it samples the server thread's stack
 * as soon as a scheduler tick takes longer than {@link #SAMPLE_AFTER} ms (or half
 * the threshold), as long as it does. Stalls shorter than the threshold are
 * discarded. The samples can be boiled down to a single culprit frame, and the
 * garbage collection time during the stall is attached as a figure.
 */
final class LagWatchdog {

    /** After this many milliseconds a stall is reported while it is still going on. */
    static final long LAG_REPORT_AFTER = 10000L;

    /** Tick duration in milliseconds from which the server thread gets sampled. */
    static final long SAMPLE_AFTER = 200L;

    /** Don't buffer the samples of endless freezes forever. */
    static final int MAX_SAMPLES = 100;

    private final SurvivalGames plugin;
    private final Telemetry telemetry;

    @Nullable
    private BukkitTask tickTask;

    @Nullable
    private Thread thread;

    /** The time in {@link System#nanoTime()} of the last tick. */
    private volatile long lastTick;

    LagWatchdog(SurvivalGames plugin, Telemetry telemetry) {
        this.plugin = plugin;
        this.telemetry = telemetry;
    }

    /** Starts the watchdog reporting ticks longer than the threshold. */
    void start(long threshold) {
        // The main thread is captured here, so the watchdog only starts when called on the server
        // thread. A threshold of zero or less disables it.
        if (threshold <= 0 || !Bukkit.isPrimaryThread()) return;
        Thread main = Thread.currentThread();
        // The timer stamps every tick on the server thread. The watchdog thread measures the time
        // since the last stamp, so lastTick is volatile.
        this.tickTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> this.lastTick = System.nanoTime(), 1L, 1L);
        Thread thread = new Thread(() -> watch(main, threshold), "SurvivalGames Watchdog");
        // A daemon thread keeps the watchdog from holding the JVM open if stop() is never called.
        thread.setDaemon(true);
        thread.start();
        this.thread = thread;
    }

    private void watch(Thread main, long threshold) {
        // Sampling starts at SAMPLE_AFTER or half the threshold, whichever is smaller, so a low
        // threshold still gets samples before it is crossed. With a threshold of 300 ms sampling
        // starts at 150 ms, with 1000 ms at 200 ms.
        long sampleAfter = Math.min(SAMPLE_AFTER, threshold / 2L);
        long stalledTick = 0L, blocked = 0L, gcBefore = 0L;
        List<StackTraceElement[]> samples = new ArrayList<>();
        boolean sent = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
                return;
            }
            long last = this.lastTick;
            // A value of zero means the timer task has not ticked yet. During shutdown long ticks
            // are expected and are not treated as stalls.
            if (last == 0L || Bukkit.isStopping()) continue;
            long millis = (System.nanoTime() - last) / 1_000_000L;
            if (millis >= sampleAfter) {
                // A stall is identified by the timestamp of the last tick that ran. A new value
                // means the previous freeze ended unseen between two checks, so its samples and
                // report flag are dropped and the GC baseline is taken afresh.
                if (stalledTick != last) { // new freeze
                    stalledTick = last;
                    samples.clear();
                    sent = false;
                    gcBefore = gcMillis();
                }
                blocked = millis;
                // A freeze longer than MAX_SAMPLES checks keeps only its first samples, about ten
                // seconds at one check per 100 ms. Later checks still update the duration.
                if (samples.size() < MAX_SAMPLES) samples.add(main.getStackTrace());
                // A freeze that reaches LAG_REPORT_AFTER is reported while still going on, and
                // only once. The end-of-stall report below is skipped for it because of the sent
                // flag.
                if (!sent && millis >= LAG_REPORT_AFTER) {
                    sent = true; // no spam for one single freeze
                    this.telemetry.reportLag(samples, millis, gcMillis() - gcBefore, true);
                }
            } else if (stalledTick != 0L) {
                // Only a stall whose last measured duration reached the threshold is reported once
                // it ends. Shorter stalls that were only sampled are dropped here.
                if (!sent && blocked >= threshold) this.telemetry.reportLag(samples, blocked, gcMillis() - gcBefore, false);
                stalledTick = 0L;
                samples.clear();
            }
        }
    }

    /** The total garbage collection time so far in milliseconds. */
    private static long gcMillis() {
        long millis = 0L;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
            millis += Math.max(0L, collector.getCollectionTime());
        return millis;
    }

    /**
     * What the sampled stacks have in common. {@code frame} is the plugin frame
     * appearing in most samples, {@code stack} the first sample showing it.
     * {@code inPlugin} counts the samples in which <i>a</i> plugin frame occurred,
     * {@code atFrame} how many of them showed {@code frame}.
     */
    record LagCulprit(StackTraceElement[] stack, String frame, int samples, int inPlugin, int atFrame) {
    }

    /** Figures out from all sampled stacks the responsible frame, or yields {@code null} if plugin code ran in fewer than half of them. */
    @Nullable
    static LagCulprit culprit(List<StackTraceElement[]> samples) {
        Map<String, List<StackTraceElement[]>> byFrame = new LinkedHashMap<>();
        int inPlugin = 0;
        for (StackTraceElement[] stack : samples) {
            StackTraceElement frame = ownFrame(stack);
            if (frame == null) continue;
            inPlugin++;
            byFrame.computeIfAbsent(frame.toString(), key -> new ArrayList<>()).add(stack);
        }
        // Frames are only blamed if plugin code showed up in at least half the samples. With 10
        // samples, 5 plugin hits are enough and 4 are not. An empty sample list yields null.
        if (inPlugin == 0 || inPlugin * 2 < samples.size()) return null;
        Map.Entry<String, List<StackTraceElement[]>> most = null;
        for (Map.Entry<String, List<StackTraceElement[]>> entry : byFrame.entrySet())
            if (most == null || entry.getValue().size() > most.getValue().size()) most = entry;
        return new LagCulprit(most.getValue().getFirst(), most.getKey(), samples.size(), inPlugin, most.getValue().size());
    }

    /** The innermost plugin frame of a stack, or {@code null} if it doesn't run any plugin code. */
    @Nullable
    static StackTraceElement ownFrame(StackTraceElement[] stack) {
        // Stack traces start with the innermost frame, so the first match is the innermost plugin
        // frame.
        for (StackTraceElement element : stack)
            if (Telemetry.isOwnClass(element.getClassName())) return element;
        return null;
    }

    /**
     * Whether a frame of the <i>class loader</i> sits above the innermost
     * plugin frame of a stack – i.e. the plugin was not <i>running</i>
     * but being <i>loaded</i>.
     */
    static boolean isClassLoading(StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            // The walk goes from the innermost frame outward. Only loader frames found before any
            // plugin frame count as class loading.
            if (Telemetry.isOwnClass(className)) return false; // plugin code runs - that's the culprit instead
            if (className.startsWith("java.lang.invoke.")
                    || className.startsWith("jdk.internal.loader.")
                    || className.startsWith("jdk.internal.reflect.")
                    || className.equals("java.lang.ClassLoader")
                    || element.getMethodName().equals("<clinit>")) return true;
        }
        return false;
    }

    /** Whether one of ours appears in a stack. */
    static boolean hasOwnFrame(StackTraceElement[] stack) {
        return ownFrame(stack) != null;
    }

    void stop() {
        if (this.thread != null) {
            // Interrupting ends the watch loop, whether it is sleeping or between checks.
            this.thread.interrupt();
            this.thread = null;
        }
        if (this.tickTask != null) {
            this.tickTask.cancel();
            this.tickTask = null;
        }
    }

    /**
     * The stand-in for the exception that has not been thrown: the location
     * of the stall is the given stack trace of the server thread.
     */
    static class ServerThreadBlocked extends RuntimeException {
        ServerThreadBlocked(long millis, boolean stillBlocked, StackTraceElement[] stack) {
            // The exception disables suppression but keeps stack traces writable, because the
            // sampled stack replaces its own.
            super("The server thread was blocked for " + millis + " ms" + (stillBlocked ? " (and still is)" : ""),
                    null, false, true);
            setStackTrace(stack);
        }
    }
}
