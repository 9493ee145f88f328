/*
 * Keeps per-player statistics, achievement unlock times and settings in three SQL tables whose
 * names all derive from one validated base name. Every public method gets the shared connection
 * through connection(). That method opens it lazily, reopens it when it stops answering, and
 * creates or upgrades the tables on each new connection. Rows are keyed by the UUID as text plus a
 * second key column, so writes are upserts or ignored duplicates. Any SQLException closes the
 * connection through failed() and is rethrown unchecked, so the next call starts on a fresh
 * connection.
 */
package com.brisavel.survivalgames.stats;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class SqlStorage implements StatsStorage {

    // table names are built into the statements and can't be bound as parameters
    private static final Pattern TABLE = Pattern.compile("[A-Za-z0-9_]{1,50}");

    private final String url;
    private final String user;
    private final String password;
    private final String table;
    private final String achievementTable;
    private final String settingsTable;

    @Nullable
    private Connection connection;

    public SqlStorage(String url, String user, String password, String table) {
        // Checked before anything is stored, so a bad name fails at construction instead of on the
        // first query.
        if (!TABLE.matcher(table).matches()) {
            throw new IllegalArgumentException("Invalid table name '" + table + "'");
        }
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        this.achievementTable = table + "_achievements";
        this.settingsTable = table + "_settings";
    }

    private Connection connection() throws SQLException {
        // isValid waits up to two seconds for an answer. The old connection is closed before its
        // replacement is opened, so a dead one is released rather than leaked.
        if (this.connection == null || !this.connection.isValid(2)) {
            this.close();
            this.connection = DriverManager.getConnection(this.url, this.user, this.password);
            try (Statement statement = this.connection.createStatement()) {
                // Runs on every new connection and does nothing when the table exists. The primary
                // key on (uuid, type) gives one row per player and game type, which add() and
                // load() rely on.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.table + " ("
                        + "uuid CHAR(36) NOT NULL, "
                        + "type VARCHAR(32) NOT NULL, "
                        + "name VARCHAR(16) NOT NULL, "
                        + "games INT NOT NULL DEFAULT 0, "
                        + "wins INT NOT NULL DEFAULT 0, "
                        + "kills INT NOT NULL DEFAULT 0, "
                        + "deaths INT NOT NULL DEFAULT 0, "
                        + "rating INT NOT NULL DEFAULT 0, "
                        + "PRIMARY KEY (uuid, type))");
            }
            // Must come after the CREATE. A freshly created table already has rating, so the probe
            // passes; a table created without it gets the column here.
            this.addRatingColumn(this.connection);
            try (Statement statement = this.connection.createStatement()) {
                // The primary key on (uuid, achievement) is what lets addAchievement() detect a
                // repeated unlock.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.achievementTable + " ("
                        + "uuid CHAR(36) NOT NULL, "
                        + "achievement VARCHAR(32) NOT NULL, "
                        + "unlocked BIGINT NOT NULL, "
                        + "PRIMARY KEY (uuid, achievement))");
            }
            try (Statement statement = this.connection.createStatement()) {
                // The primary key on (uuid, setting) keeps one value per setting and lets
                // setSetting() overwrite it in place.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.settingsTable + " ("
                        + "uuid CHAR(36) NOT NULL, "
                        + "setting VARCHAR(64) NOT NULL, "
                        + "setting_value VARCHAR(255) NOT NULL, "
                        + "PRIMARY KEY (uuid, setting))");
            }
        }
        return this.connection;
    }

    /**
     * Adds the rating column when the statistics table doesn't have it yet.
     */
    private void addRatingColumn(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // WHERE 1 = 0 matches no rows, so the query only checks that the column exists. Any
            // SQLException from it is taken to mean the column is missing.
            statement.executeQuery("SELECT rating FROM " + this.table + " WHERE 1 = 0").close();
        } catch (SQLException missing) {
            try (Statement statement = connection.createStatement()) {
                // Existing rows get 0 from the default. If this ALTER fails, its exception leaves
                // connection() and reaches the caller's failed().
                statement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN rating INT NOT NULL DEFAULT 0");
            }
        }
    }

    /**
     * Closing drops the connection that hit the error, so the next connection() call opens a new
     * one. It returns the exception instead of throwing it, so callers write throw failed(ex) and
     * the compiler sees the branch end.
     */
    private RuntimeException failed(SQLException ex) {
        this.close();
        return new IllegalStateException("Database error: " + ex.getMessage(), ex);
    }

    @Override
    public void add(UUID uuid, String name, String type, Stat stat, int amount) {
        String column = stat.getKey();
        try {
            // Upsert keyed on (uuid, type). For KILLS with amount 2, a new row starts with kills =
            // 2 and the other counters at their default 0. An existing row with kills = 5 ends at
            // 7 and takes the new name. A negative amount lowers the value the same way.
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "INSERT INTO " + this.table + " (uuid, type, name, " + column + ") VALUES (?, ?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE name = VALUES(name), "
                            + column + " = " + column + " + VALUES(" + column + ")")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, type);
                statement.setString(3, name);
                statement.setInt(4, amount);
                statement.executeUpdate();
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
    }

    /**
     * Reads columns by name, so it serves both the plain rows and the summed rows of top(), whose
     * aliases match. The type column is never read.
     */
    private static PlayerStats read(ResultSet result) throws SQLException {
        return new PlayerStats(
                UUID.fromString(result.getString("uuid")), result.getString("name"),
                result.getInt("games"), result.getInt("wins"),
                result.getInt("kills"), result.getInt("deaths"), result.getInt("rating"));
    }

    @Override
    public Map<String, PlayerStats> load(UUID uuid) {
        Map<String, PlayerStats> stats = new HashMap<>();
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "SELECT uuid, type, name, games, wins, kills, deaths, rating FROM " + this.table + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // Keyed by game type; the primary key allows one row per type, so no entry
                        // is overwritten. A player without rows yields an empty map.
                        stats.put(result.getString("type"), read(result));
                    }
                }
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
        return stats;
    }

    @Override
    @Nullable
    public UUID find(String name) {
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "SELECT uuid FROM " + this.table + " WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                statement.setString(1, name);
                try (ResultSet result = statement.executeQuery()) {
                    // Null when no row matches the name.
                    return result.next() ? UUID.fromString(result.getString("uuid")) : null;
                }
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
    }

    @Override
    public List<PlayerStats> top(Stat stat, @Nullable String type, int limit) {
        String column = stat.getKey();
        // for the rating, only players with played games are listed
        String ranked = stat == Stat.RATING ? Stat.GAMES.getKey() : column;
        String sql;
        // With a type, e.g. WINS for "solo", the query reads WHERE type = ? AND wins > 0 ORDER BY
        // wins DESC LIMIT ?.
        if (type != null) {
            sql = "SELECT uuid, name, games, wins, kills, deaths, rating FROM " + this.table
                    + " WHERE type = ? AND " + ranked + " > 0"
                    + " ORDER BY " + column + " DESC LIMIT ?";
        } else {
            // Without a type, the rows of all game types are summed per UUID and MAX(name) picks
            // one stored name. HAVING and ORDER BY work on the sums, so 3 kills in one type and 4
            // in another rank as 7.
            sql = "SELECT uuid, MAX(name) AS name,"
                    + " SUM(games) AS games, SUM(wins) AS wins, SUM(kills) AS kills,"
                    + " SUM(deaths) AS deaths, SUM(rating) AS rating"
                    + " FROM " + this.table + " GROUP BY uuid"
                    + " HAVING SUM(" + ranked + ") > 0"
                    + " ORDER BY SUM(" + column + ") DESC LIMIT ?";
        }
        List<PlayerStats> players = new ArrayList<>();
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(sql)) {
                // Placeholder positions depend on the branch. With a type, the type is 1 and the
                // limit is 2; without it, the limit is 1.
                int index = 1;
                if (type != null) {
                    statement.setString(index++, type);
                }
                statement.setInt(index, limit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        players.add(read(result));
                    }
                }
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
        return players;
    }

    @Override
    public Map<String, Long> loadAchievements(UUID uuid) {
        Map<String, Long> achievements = new HashMap<>();
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "SELECT achievement, unlocked FROM " + this.achievementTable + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        achievements.put(result.getString("achievement"), result.getLong("unlocked"));
                    }
                }
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
        return achievements;
    }

    @Override
    public boolean addAchievement(UUID uuid, String name, String achievement, long time) {
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "INSERT IGNORE INTO " + this.achievementTable
                            + " (uuid, achievement, unlocked) VALUES (?, ?, ?)")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, achievement);
                statement.setLong(3, time);
                // INSERT IGNORE skips a row whose (uuid, achievement) already exists and reports 0
                // affected rows, which becomes false. The first unlock time is kept.
                return statement.executeUpdate() > 0;
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
    }

    @Override
    public Map<String, String> loadSettings(UUID uuid) {
        Map<String, String> settings = new HashMap<>();
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(
                    "SELECT setting, setting_value FROM " + this.settingsTable + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        settings.put(result.getString("setting"), result.getString("setting_value"));
                    }
                }
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
        return settings;
    }

    @Override
    public void setSetting(UUID uuid, String name, String key, @Nullable String value) {
        // A null value deletes the row using two placeholders. Otherwise an upsert with three
        // placeholders replaces any earlier value.
        String sql = value == null
                ? "DELETE FROM " + this.settingsTable + " WHERE uuid = ? AND setting = ?"
                : "INSERT INTO " + this.settingsTable
                + " (uuid, setting, setting_value) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE setting_value = VALUES(setting_value)";
        try {
            try (PreparedStatement statement = this.connection().prepareStatement(sql)) {
                statement.setString(1, uuid.toString());
                statement.setString(2, key);
                // Only the insert binds a third parameter, because the DELETE has just two
                // placeholders.
                if (value != null) {
                    statement.setString(3, value);
                }
                statement.executeUpdate();
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
    }

    @Override
    public void reset(java.util.Collection<Stat> stats) {
        // An empty set would leave nothing after SET and make invalid SQL, so it returns before
        // touching the database.
        if (stats.isEmpty()) {
            return;
        }
        // column names come from the Stat enum, safe to build into the statement
        String columns = String.join(", ", stats.stream()
                .map(stat -> stat.getKey() + " = 0").toList());
        try {
            try (Statement statement = this.connection().createStatement()) {
                // There is no WHERE clause, so every row of every player and type is zeroed. The
                // achievement and settings tables stay as they are.
                statement.executeUpdate("UPDATE " + this.table + " SET " + columns);
            }
        } catch (SQLException ex) {
            throw failed(ex);
        }
    }

    @Override
    public void close() {
        if (this.connection == null) {
            return;
        }
        try {
            // Errors while closing are ignored, and the field is cleared either way so
            // connection() opens a new connection next time.
            this.connection.close();
        } catch (SQLException ignored) {
        }
        this.connection = null;
    }

}
