package com.brisavel.survivalgames;

import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.libs.sentry.Sentry;
import com.brisavel.survivalgames.libs.sentry.SentryEvent;
import com.brisavel.survivalgames.libs.sentry.SentryLevel;
import com.brisavel.survivalgames.libs.sentry.protocol.Feedback;
import com.brisavel.survivalgames.libs.sentry.protocol.Message;

import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Error, lag and feedback reports through Sentry. Reports are off when the DSN
 * (sentry.dsn) is empty or the plugin runs offline.
 */
public class Telemetry {

    private static final String OWN_PACKAGE = "com.brisavel.survivalgames.";
    private static final String LIBS_PACKAGE = OWN_PACKAGE + "libs.";

    /** How long a report sent on request may take to go out. */
    private static final long FLUSH_MILLIS = 5000L;

    /** The game the reports of the current thread are about, set by {@link #inGame}. */
    private static final ThreadLocal<Game> GAME = new ThreadLocal<>();

    private final SurvivalGames plugin;
    private final LagWatchdog watchdog;
    private final Handler errors = new ErrorHandler();

    public Telemetry(SurvivalGames plugin) {
        this.plugin = plugin;
        this.watchdog = new LagWatchdog(plugin, this);
    }

    /** Starts Sentry and reports the errors the plugin logs from then on. */
    public void startErrorReports() {
        String dsn = this.plugin.getFileManager().getConfigFile().getString("sentry.dsn");
        if (dsn == null || dsn.isBlank() || UpdateChecker.isOffline()) return;
        Sentry.init(options -> {
            options.setDsn(dsn);
            options.setRelease(this.plugin.getPluginMeta().getVersion());
            // Breadcrumbs of all threads go into one scope, and other plugins' threads are not
            // watched.
            options.setGlobalHubMode(true);
            options.setEnableUncaughtExceptionHandler(false);
            options.setAttachServerName(false);
            options.addInAppInclude(OWN_PACKAGE);
            options.addInAppExclude(LIBS_PACKAGE);
            options.setBeforeSend((event, hint) -> {
                Game game = GAME.get();
                if (game != null) {
                    event.setTag("game", game.getType().getKey());
                    event.setTag("arena", game.getArena().getName());
                    event.setTag("state", game.getState().name());
                }
                return event;
            });
        });
        this.plugin.getLogger().addHandler(this.errors);
    }

    /** Starts the lag watchdog; called on the server thread. */
    public void start() {
        if (Sentry.isEnabled()) this.watchdog.start(this.plugin.getFileManager().getConfigFile().getInt("sentry.lag-threshold"));
    }

    public void stop() {
        this.watchdog.stop();
        this.plugin.getLogger().removeHandler(this.errors);
        Sentry.close();
    }

    public void breadcrumb(String category, String message) {
        Sentry.addBreadcrumb(message, category);
    }

    public void gameState(Game game, GameState state) {
        breadcrumb("game", game.getType().getKey() + " in arena '" + game.getArena().getName() + "' is now "
                + state.name().toLowerCase(Locale.ROOT));
    }

    public void eliminated(Game game) {
        breadcrumb("game", "a participant was eliminated in arena '" + game.getArena().getName() + "', "
                + game.getAlive().size() + " left");
    }

    /** Runs the action with the game as the context of the reports it causes. */
    public static void inGame(Game game, Runnable action) {
        Game previous = GAME.get();
        GAME.set(game);
        try {
            action.run();
        } finally {
            GAME.set(previous);
        }
    }

    /** Sends a test report and waits for it to go out; false if reports are off. */
    public boolean sendTestReport() {
        if (!Sentry.isEnabled()) return false;
        Sentry.captureMessage("Test report (sg debug sentry)");
        Sentry.flush(FLUSH_MILLIS);
        return true;
    }

    /** Sends the text as user feedback; false if reports are off. */
    public boolean sendFeedback(String text) {
        if (!Sentry.isEnabled()) return false;
        Sentry.feedback().capture(new Feedback(text));
        Sentry.flush(FLUSH_MILLIS);
        return true;
    }

    /** Reports a stall of the server thread if the plugin's own code caused it. */
    void reportLag(List<StackTraceElement[]> samples, long millis, long gcMillis, boolean stillBlocked) {
        LagWatchdog.LagCulprit culprit = LagWatchdog.culprit(samples);
        // Stalls in other code, or while the plugin's classes were only being loaded, are not
        // reported.
        if (!Sentry.isEnabled() || culprit == null || LagWatchdog.isClassLoading(culprit.stack())) return;
        SentryEvent event = new SentryEvent(new LagWatchdog.ServerThreadBlocked(millis, stillBlocked, culprit.stack()));
        event.setLevel(SentryLevel.WARNING);
        event.setFingerprints(List.of("lag", culprit.frame()));
        event.setExtra("gc_ms", gcMillis);
        event.setExtra("samples", culprit.samples());
        event.setExtra("samples_in_plugin", culprit.inPlugin());
        event.setExtra("samples_at_frame", culprit.atFrame());
        Sentry.captureEvent(event);
    }

    static boolean isOwnClass(String className) {
        return className.startsWith(OWN_PACKAGE) && !className.startsWith(LIBS_PACKAGE);
    }

    /** Reports what the plugin logs as a warning or worse with an exception thrown by its own code. */
    private static final class ErrorHandler extends Handler {

        @Override
        public void publish(LogRecord record) {
            Throwable thrown = record.getThrown();
            if (thrown == null || record.getLevel().intValue() < Level.WARNING.intValue()) return;
            // also through causes: a failed async query arrives wrapped in a CompletionException
            Throwable own = thrown;
            while (own != null && !LagWatchdog.hasOwnFrame(own.getStackTrace())) own = own.getCause();
            if (own == null) return;
            SentryEvent event = new SentryEvent(thrown);
            Message message = new Message();
            message.setFormatted(record.getMessage());
            event.setMessage(message);
            event.setLevel(SentryLevel.ERROR);
            Sentry.captureEvent(event);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
