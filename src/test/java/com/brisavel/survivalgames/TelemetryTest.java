/*
 * Exercises error reports, the update check and usage statistics against an HTTP receiver that
 * each test starts on a free local port and stops afterwards. The receiver records every request
 * as one string of method, URI and decoded body in a shared list, and answers with a status and
 * version list that the tests change between server restarts. Tests point the plugin at the
 * receiver by config, restart so the settings take effect, then poll the recorded requests or the
 * console output. The lag-test system property is set by one test and cleared after each test.
 */
package com.brisavel.survivalgames;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 59, 60 and 61: Sentry reports, the update check and bStats, against a local receiver (Sentry's
 * envelopes at /api/1/envelope/, the released versions at /versions).
 */
class TelemetryTest extends ServerTest {

    /**
     * Started fresh before each test and stopped after it, so no request crosses between tests.
     */
    private HttpServer receiver;
    /**
     * Appended from the receiver's handler thread and read from the test thread, so it must be a
     * thread-safe list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Status sent with every answer; volatile because the handler thread reads it after the test
     * thread changes it.
     */
    private volatile int status = 200;
    /**
     * Body returned for GET requests, read as the list of released versions.
     */
    private volatile String versions = "";

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the OS choose a free port, which address() reads back; backlog 0 asks for
        // the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so report envelopes and version requests land in
        // the same list.
        receiver.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Compressed bodies are inflated first, so tests can search the recorded text for
            // plain messages.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // GET requests are answered with the version list; any other request, such as a report
            // POST, gets an empty JSON object.
            byte[] body = (exchange.getRequestMethod().equals("GET") ? versions : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
        // Cleared here so a test that switches on the lag test cannot leave it on for the next
        // one.
        System.clearProperty("sg.sentry.lag-test");
    }

    /** Sets config keys (key, value, ...) and restarts the server, since reports and checks start with it. */
    private void restartWithConfig(Object... keysAndValues) throws Exception {
        // Config is written before the restart because the reporters read it only at startup.
        writeConfig(keysAndValues);
        restart();
    }

    /**
     * Host and actual port, used to build both the DSN and the update URL.
     */
    private String address() {
        return "127.0.0.1:" + receiver.getAddress().getPort();
    }

    /** Waits for an envelope sent to Sentry containing all the texts. */
    private void waitForReport(String... texts) {
        // The failure message lists every recorded request, to show what arrived in place of the
        // wanted texts.
        assertTrue(waitUntil(() -> received.stream().anyMatch(body -> body.startsWith("POST /api/1/envelope/")
                && Arrays.stream(texts).allMatch(body::contains))), () -> Arrays.toString(texts) + " not in " + received);
    }

    @Test
    void debugTestReportAndFeedbackGoToSentry() throws Exception {
        // With no DSN configured, the test command only reports that error reports are disabled.
        type("sg debug sentry");
        waitFor("CONSOLE", "Error reports are disabled.");
        // A DSN of key@host/1 sends envelopes to /api/1/envelope/ on the receiver, the path
        // waitForReport matches.
        restartWithConfig("sentry.dsn", "http://key@" + address() + "/1");
        type("sg debug", "sg debug sentry", "sg report The lobby lags at noon");
        assertSeen("CONSOLE", "Version: 1.0.0");
        assertSeen("CONSOLE", "Arenas: 0");
        waitFor("CONSOLE", "A test error report was sent.");
        waitFor("CONSOLE", "Your report was sent, thank you!");
        waitForReport("Test report (sg debug sentry)");
        waitForReport("The lobby lags at noon");
        assertNoErrors();
    }

    @Test
    void pluginErrorsAndLongTicksAreReported() throws Exception {
        // the stats database can't be reached: the logged error goes out, as does the server thread
        // blocked by the plugin's own code (the lag test holds "sg debug sentry" for 1.5 s)
        restartWithConfig("sentry.dsn", "http://key@" + address() + "/1", "sentry.lag-threshold", 300,
                "stats.storage", "mysql", "stats.mysql.url", "jdbc:mysql://127.0.0.1:1/none");
        type("sg stats Alice");
        waitFor("CONSOLE", "The stats could not be loaded.");
        waitForReport("Couldn't load the statistics");
        // Set after the restart and read at run time, so only the next "sg debug sentry" blocks
        // the server thread.
        System.setProperty("sg.sentry.lag-test", "true");
        type("wait 1", "sg debug sentry", "wait 1");
        // A blocked-thread report must name the plugin's command class to show the plugin's own
        // code was blamed.
        waitForReport("ServerThreadBlocked", "CommandSurvivalGames");
    }

    @Test
    void updateCheckTellsTheConsoleAndAdmins() throws Exception {
        // Versions are compared by number: 1.10.0 beats 1.2.0, although it sorts lower as text.
        // Both are newer than 1.0.0, which gives "2 versions behind".
        versions = "0.9.0\n1.0.0\n1.2.0\n1.10.0\n";
        restartWithConfig("update-check.url", "http://" + address() + "/versions");
        waitFor("CONSOLE", "Version 1.10.0 is available, this server runs 1.0.0.");
        assertSeen("CONSOLE", "This version is 2 versions behind.");
        type("join Alice op", "join Bob", "sg debug");
        assertSeen("Alice", "Version 1.10.0 is available");
        // Only the op is told about the update; the plain player Bob gets no such line.
        assertFalse(server.seen("Bob").stream().anyMatch(line -> line.contains("is available")));
        assertSeen("CONSOLE", "Latest version: 1.10.0 (2 behind)");

        // an error answer is logged; no newer version says nothing
        status = 500;
        // Restart so the check runs again and meets the 500 answer.
        restart();
        waitFor("SurvivalGames/WARNING", "Couldn't check for updates: the server answered 500");
        status = 200;
        // "1.0" must not count as newer than the running 1.0.0, so no notice is expected.
        versions = "0.9.0\n1.0\n";
        // Cleared so the wait below sees only the request made after this restart.
        received.clear();
        restart();
        assertTrue(waitUntil(() -> !received.isEmpty()), "no check");
        // Ticks give the answer time to be handled before the test asserts that no notice was
        // printed.
        server.tick(20);
        assertFalse(server.output().stream().anyMatch(line -> line.contains("is available")));
    }

    @Test
    void usageStatsRunOnlineAndOfflineKeepsEverythingOff() throws Exception {
        // A normal start wrote this file with a server id. Deleting it shows whether an offline
        // start writes it again.
        File bStats = dir.resolve("plugins/bStats/config.yml").toFile();
        assertTrue(YamlConfiguration.loadConfiguration(bStats).isString("serverUuid"));
        assertTrue(bStats.delete());
        // Offline is set alongside a DSN and an update URL, so any traffic would reach the
        // receiver if offline mode let it through.
        restartWithConfig("offline", true, "sentry.dsn", "http://key@" + address() + "/1", "update-check.url", "http://" + address() + "/versions");
        type("sg debug sentry", "sg report hello");
        waitFor("CONSOLE", "Error reports are disabled.");
        // Sleep and ticks give any stray request time to arrive, since absence can only be checked
        // after a delay.
        Thread.sleep(500);
        server.tick(20);
        assertFalse(bStats.exists());
        assertTrue(received.isEmpty(), received::toString);
        assertNoErrors();
    }
}
