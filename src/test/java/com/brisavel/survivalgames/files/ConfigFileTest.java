/*
 * Tests ConfigFile.resolve, which replaces ${NAME} in config values with environment variables
 * taken from a supplier set by setEnvironment. Unset variables become empty and log a warning
 * through the "SurvivalGames" logger. That warning is repeated only after the variable was set and
 * then unset again. Each test swaps in a map as the environment, and the real one is restored
 * afterwards.
 */
package com.brisavel.survivalgames.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigFileTest {

    @AfterEach
    void restore() {
        // The environment supplier is static, so it's reset to the real environment after each
        // test.
        ConfigFile.setEnvironment(System::getenv);
    }

    @Test
    void resolveReplacesVariablesAndBlanksUnsetOnes() {
        ConfigFile.setEnvironment(Map.of("DB_HOST", "db.local", "SECRET", "a$1\\b")::get);
        // DB_PORT is not set, so it's replaced by nothing and leaves "db.local:".
        assertEquals("jdbc:mysql://db.local:/sg", ConfigFile.resolve("database.url", "jdbc:mysql://${DB_HOST}:${DB_PORT}/sg"));
        // Dollar signs and backslashes in a value are inserted literally, not treated as
        // replacement syntax.
        assertEquals("a$1\\b", ConfigFile.resolve("database.password", "${SECRET}"));
        // A name starting with a digit and a bare $NAME without braces are both left untouched.
        assertEquals("${1ABC} $DB_HOST", ConfigFile.resolve("key", "${1ABC} $DB_HOST"));
        assertNull(ConfigFile.resolve("key", null));
    }

    @Test
    void unsetVariableIsWarnedOnceUntilItIsSet() {
        List<String> warnings = new ArrayList<>();
        // Collects each logged message, so the test sees exactly which warnings went out.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The plugin's logger is fetched by name; the handler is removed in finally because
        // loggers outlive the test.
        Logger logger = Logger.getLogger("SurvivalGames");
        logger.addHandler(handler);
        try {
            Map<String, String> environment = new HashMap<>();
            ConfigFile.setEnvironment(environment::get);
            // First use of an unset DB_PORT warns; the second, for key b, doesn't repeat it.
            ConfigFile.resolve("a", "${DB_PORT}");
            ConfigFile.resolve("b", "${DB_PORT}");
            environment.put("DB_PORT", "3306");
            // Setting the variable ends the warned state, so the unset for key d warns again.
            ConfigFile.resolve("c", "${DB_PORT}");
            environment.remove("DB_PORT");
            ConfigFile.resolve("d", "${DB_PORT}");
            assertEquals(List.of("a refers to the environment variable DB_PORT, which isn't set",
                    "d refers to the environment variable DB_PORT, which isn't set"), warnings);
        } finally {
            logger.removeHandler(handler);
        }
    }
}
