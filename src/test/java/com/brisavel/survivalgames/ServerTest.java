package com.brisavel.survivalgames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;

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
     * Runs ticks, giving the work off the server thread (world copies, stats queries, reports) time,
     * until the condition holds or ten seconds passed; whether it holds.
     */
    protected boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            LockSupport.parkNanos(10_000_000);
        }
        return condition.getAsBoolean();
    }

    /**
     * Waits until the receiver was shown a line containing the text, and asserts it.
     */
    protected void waitFor(String receiver, String text) {
        waitUntil(() -> server.seen(receiver).stream().anyMatch(line -> line.contains(text)));
        assertSeen(receiver, text);
    }

    /**
     * Sets keys of config.yml (key, value, key, value...) as a server owner would edit them.
     */
    protected void writeConfig(Object... keysAndValues) throws IOException {
        File file = dir.resolve("plugins/SurvivalGames/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < keysAndValues.length; i += 2) config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        config.save(file);
    }

    /**
     * Sets keys of config.yml (key, value, key, value...) and reloads.
     */
    protected void config(Object... keysAndValues) throws IOException {
        writeConfig(keysAndValues);
        type("sg reload");
    }

    /**
     * An arena with two spawns; Alice (op) and Bob play it, and Alice kills Bob with a sword.
     */
    protected void playRound() {
        type("join Alice op", "world minecraft:arena1", "sg arena create arena1", "Alice /sg arena arena1 edit",
                "Alice /sg arena arena1 spawn add", "Alice move 5 64 5", "Alice /sg arena arena1 spawn add",
                "Alice /sg arena save", "sg game arena1 create");
        waitFor("CONSOLE", "Game created in arena1.");
        type("join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 start --force", "wait 12",
                "wait 31", "Alice give NETHERITE_SWORD", "Alice hold 1", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob", "wait 12");
        waitFor("Alice", "Alice won the game in arena1!");
    }

    /**
     * Stops the server and starts it again, with these stand-in plugins enabled first (as --with does).
     */
    protected void restart(String... plugins) {
        server.stop();
        server = StandInServer.start(dir, plugins);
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
