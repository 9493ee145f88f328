package com.brisavel.survivalgames;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging through the plugin's logger, usable from any thread and before the plugin
 * has loaded its files.
 */
public final class Debug {

    /** Used while no plugin instance exists, e.g. in tests. */
    private static final Logger FALLBACK = Logger.getLogger("SurvivalGames");

    private Debug() {
    }

    public static void info(String message) {
        logger().info(message);
    }

    public static void warn(String message) {
        logger().warning(message);
    }

    /**
     * Logs the message with the stack trace of the throwable.
     */
    public static void warn(String message, Throwable throwable) {
        logger().log(Level.WARNING, message, throwable);
    }

    private static Logger logger() {
        SurvivalGames plugin = SurvivalGames.getInstance();
        return plugin == null ? FALLBACK : plugin.getLogger();
    }

}
