/*
 * Runs the stats against a real MySQL or MariaDB database. Each test connects directly with JDBC,
 * drops the tables for a fresh start and points the plugin's config at the same database with
 * table sgt. It then plays or queries through commands and compares console output with rows read
 * straight from the tables. When no server answers, the tests are skipped rather than failed.
 */
package com.brisavel.survivalgames.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brisavel.survivalgames.ServerTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 20: stats in a MySQL/MariaDB database (SG_TEST_MYSQL_URL, _USER, _PASSWORD; skipped when no server answers).
 */
class SqlStatsTest extends ServerTest {

    /**
     * Each setting comes from the environment, with a local default when the variable is unset.
     */
    private static final String URL = env("SG_TEST_MYSQL_URL", "jdbc:mysql://127.0.0.1:3306/sgtest");
    private static final String USER = env("SG_TEST_MYSQL_USER", "sg");
    private static final String PASSWORD = env("SG_TEST_MYSQL_PASSWORD", "sg");

    private static String env(String name, String fallback) {
        return Objects.requireNonNullElse(System.getenv(name), fallback);
    }

    private Connection db;

    @BeforeEach
    void connect() throws SQLException {
        try {
            db = DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException ex) {
            // SQL state class 08: no connection, i.e. no database server here
            Assumptions.assumeFalse(String.valueOf(ex.getSQLState()).startsWith("08"), "no database server at " + URL);
            // Any other failure, such as a refused login, still fails the test.
            throw ex;
        }
        // Drops the table and its achievements and settings tables, so each test starts from
        // nothing.
        sql("DROP TABLE IF EXISTS sgt, sgt_achievements, sgt_settings");
    }

    @AfterEach
    void disconnect() throws SQLException {
        // db stays null when connecting failed.
        if (db != null) db.close();
    }

    private void useDatabase(String password) throws Exception {
        config("stats.storage", "mysql", "stats.mysql.url", URL, "stats.mysql.user", USER,
                "stats.mysql.password", password, "stats.mysql.table", "sgt");
    }

    private void sql(String statement) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.execute(statement);
        }
    }

    /** The rows of a query, each row's columns joined with spaces. */
    private List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    @Test
    void gameStatsAchievementsAndSeasonResetAreInTheDatabase() throws Exception {
        useDatabase(PASSWORD);
        playRound();
        type("sg stats Alice", "sg top kills");
        waitFor("CONSOLE", "#1 Alice 1");
        assertSeen("CONSOLE", "Survival Games: games 1, wins 1, kills 1, deaths 0, K/D 1.00");
        // Alice won with one kill and Bob died once; their ratings moved 16 in opposite
        // directions.
        assertEquals(List.of("Alice survival-games 1 1 1 0 16", "Bob survival-games 1 0 0 1 -16"),
                rows("SELECT name, type, games, wins, kills, deaths, rating FROM sgt ORDER BY name"));
        assertEquals(List.of("Alice 5", "Bob 1"), rows("SELECT s.name, COUNT(*) FROM sgt_achievements a JOIN sgt s"
                + " ON a.uuid = s.uuid GROUP BY s.name ORDER BY s.name"));
        type("sg season end --confirm");
        waitFor("CONSOLE", "Season 1 has ended! Winner: Alice.");
        // After the season ends, every row has kills 0 and rating 0, so DISTINCT yields the single
        // row "0 0".
        assertEquals(List.of("0 0"), rows("SELECT DISTINCT kills, rating FROM sgt"));
        assertNoErrors();
    }

    @Test
    void oldTablesLostConnectionsAndWrongPasswords() throws Exception {
        // a table from before the rating column gets it added
        sql("CREATE TABLE sgt (uuid CHAR(36) NOT NULL, type VARCHAR(32) NOT NULL, name VARCHAR(16) NOT NULL,"
                + " games INT NOT NULL DEFAULT 0, wins INT NOT NULL DEFAULT 0, kills INT NOT NULL DEFAULT 0,"
                + " deaths INT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, type))");
        sql("INSERT INTO sgt VALUES ('00000000-0000-0000-0000-000000000001', 'duels', 'Carol', 4, 3, 2, 1)");
        useDatabase(PASSWORD);
        // The lowercase name still finds Carol, and the missing rating column shows as the
        // starting rating of 1000.
        type("sg stats carol");
        waitFor("CONSOLE", "Duels: games 4, wins 3, kills 2, deaths 1, K/D 2.00");
        assertSeen("CONSOLE", "Rating: 1000");
        // a dropped connection is opened again
        for (String id : rows("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = '" + USER + "' AND ID <> CONNECTION_ID()")) {
            sql("KILL " + id);
        }
        // Clears old output, so the wait below only matches the reply to the new query.
        server.clearOutput();
        type("sg top wins duels");
        waitFor("CONSOLE", "#1 Carol 3");
        // a refused login shows the error
        useDatabase("wrong");
        type("sg stats Carol");
        waitFor("CONSOLE", "The stats could not be loaded.");
    }
}
