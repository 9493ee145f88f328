package com.brisavel.survivalgames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs each test against the plugin enabled in the stand-in server, in a new server folder; lines
 * are typed as at the server's console.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(dir);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Types the lines at the console, e.g. "join Alice op", "Alice /sg join", "sg arena list", "wait 2".
     */
    protected void type(String... lines) {
        for (String line : lines) server.console(line);
    }

    /**
     * Asserts that the receiver (a player's name, or CONSOLE) was shown a line containing the text.
     */
    protected void assertSeen(String receiver, String text) {
        List<String> seen = server.seen(receiver);
        assertTrue(seen.stream().anyMatch(line -> line.contains(text)), () -> receiver + " didn't see \"" + text + "\" in " + seen);
    }

    /**
     * Asserts that no error or warning with a stack trace reached the log.
     */
    protected void assertNoErrors() {
        List<String> errors = server.output().stream().filter(line -> line.contains("SEVERE") || line.contains("Exception")).toList();
        assertTrue(errors.isEmpty(), () -> "errors in the log: " + errors);
    }
}
