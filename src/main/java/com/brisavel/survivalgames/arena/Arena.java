/*
 * Treats the arenas.yml section under the arena's name as the arena's whole state: every getter
 * reads the file again on each call, and every setter writes one key through set(). Numeric
 * settings that the arena does not store come from the config.yml section of its game type.
 * Locations are kept as plain x/y/z/yaw/pitch maps without a world, and callers pass the world to
 * rebuild them in, so the same data fits edit worlds and game worlds alike. Setup checks split
 * into blocking items from getMissingSetup and non-blocking warnings from getWarnings.
 */
package com.brisavel.survivalgames.arena;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.files.PluginFile;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

// The stored setup of one arena in arenas.yml. Settings that are not set here are
// taken from the game type section of the config.
public class Arena {

    /**
     * Must match the whole name: 1 to 32 ASCII letters, digits or underscores. ArenaManager skips
     * arenas.yml keys that fail it, and because a dot is excluded, a name can never split the
     * "name.key" paths built below into nested sections.
     */
    public static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,32}");

    private final SurvivalGames plugin;
    private final String name;

    /**
     * Writes nothing to the file; ArenaManager builds instances for existing keys on load and for
     * new arenas in create.
     */
    Arena(SurvivalGames plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Looked up through the file manager on every access instead of being held in a field.
     */
    private PluginFile file() {
        return plugin.getFileManager().getArenasFile();
    }

    /**
     * Every key is nested under the arena name, e.g. arena "alpha" and key "spawns" give
     * "alpha.spawns".
     */
    private String path(String key) {
        return name + "." + key;
    }

    /**
     * The setters pass null to clear a key, as removeLobby, removeSpawn, clearSpawns and
     * setAutoGame(false) do.
     */
    private void set(String key, @Nullable Object value) {
        file().set(path(key), value);
    }

    public String getName() {
        return name;
    }

    // ----------------------------------------------------------------------------
    // Game type and settings
    // ----------------------------------------------------------------------------

    public GameType getType() {
        // Whenever parse returns null, the arena counts as SURVIVAL_GAMES, and settings() then
        // reads that type's section.
        GameType type = GameType.parse(file().getString(path("type")));
        return type == null ? GameType.SURVIVAL_GAMES : type;
    }

    public void setType(GameType type) {
        set("type", type.getKey());
    }

    // The config.yml section belonging to this arena's game type.
    public ConfigurationSection settings() {
        // When config.yml has no section for the type key, an empty one is created in the loaded
        // config data, so callers always get a section and reads from it give defaults.
        ConfigurationSection section = plugin.getFileManager().getConfigFile().getSection(getType().getKey());
        return section != null ? section : plugin.getFileManager().getConfigFile().getData().createSection(getType().getKey());
    }

    // ----------------------------------------------------------------------------
    // Players, teams, border and other game settings
    // ----------------------------------------------------------------------------

    public Component getDisplayName() {
        String displayName = file().getString(path("display-name"));
        // A missing or blank display name falls back to the raw arena name as plain text; a set
        // one is passed through I.text.
        return displayName != null && !displayName.isBlank() ? I.text(displayName) : Component.text(name);
    }

    public void setDisplayName(@Nullable String displayName) {
        set("display-name", displayName);
    }

    public boolean isGenerated() {
        return file().getBoolean(path("generate"));
    }

    // Only set for generated arenas with a fixed seed.
    public @Nullable Long getSeed() {
        // The isSet check lets null mean "no seed" so a stored seed of 0 stays distinguishable.
        return file().getData().isSet(path("seed")) ? file().getData().getLong(path("seed")) : null;
    }

    public String getMapName() {
        String map = file().getString(path("map"));
        // Without a map key the arena name is used, so arena "alpha" uses the folder maps/alpha.
        return map != null && !map.isBlank() ? map : name;
    }

    // The folder of the map or null if it is generated.
    public @Nullable File getMapFolder() {
        // The null for generated arenas makes getMissingSetup skip the map check and
        // getLargeMapSize return -1.
        return isGenerated() ? null : new File(FileManager.getMapsFolder(), getMapName());
    }

    public GameWorld createWorld(String id, boolean pluginMap) {
        return new GameWorld(getMapFolder(), getSeed(), id, pluginMap);
    }

    private int getInt(String key, int min) {
        // A value stored for the arena wins only when the key is set in arenas.yml, otherwise the
        // same key of the type section is read, and the result is raised to min. Example: nothing
        // stored and config max-players 0 with min 1 gives 1.
        int value = file().getData().isSet(path(key)) ? file().getInt(path(key)) : settings().getInt(key);
        return Math.max(min, value);
    }

    public int getMinPlayers() {
        return getInt("min-players", 1);
    }

    public int getMaxPlayers() {
        // Max is raised to at least the minimum and then capped by the spawn count when there are
        // spawns. Example: min 4, max-players 2 and 3 spawns give max(4,2)=4, then min(4,3)=3,
        // below the minimum.
        int max = Math.max(getMinPlayers(), getInt("max-players", 1));
        int spawns = getSpawnCount();
        return spawns > 0 ? Math.min(max, spawns) : max;
    }

    public void setPlayers(int min, int max) {
        set("min-players", min);
        set("max-players", max);
    }

    public int addRound() {
        // Stores the incremented counter before returning the new value.
        int round = file().getInt(path("rounds")) + 1;
        set("rounds", round);
        return round;
    }

    public int getTeamSize() {
        return getInt("team-size", 1);
    }

    public void setTeamSize(int amount) {
        set("team-size", amount);
    }

    // The border size - zero means there is none.
    public int getBorderSize() {
        // A border stored for the arena wins even when it is 0, so an arena can turn off a border
        // the config sets; negative values become 0.
        if (file().getData().isSet(path("border"))) {
            return Math.max(0, file().getInt(path("border")));
        }
        return Math.max(0, settings().getInt("world-border.size"));
    }

    public void setBorderSize(int blocks) {
        set("border", blocks);
    }

    // ----------------------------------------------------------------------------
    // Locations are stored as plain values
    // ----------------------------------------------------------------------------

    static Map<String, Object> serialize(Location location) {
        // The LinkedHashMap keeps x, y, z, yaw, pitch in that order in the yml; yaw and pitch are
        // widened to double like the coordinates.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", location.getX());
        map.put("y", location.getY());
        map.put("z", location.getZ());
        map.put("yaw", (double) location.getYaw());
        map.put("pitch", (double) location.getPitch());
        return map;
    }

    /**
     * A value read back can be a section or a plain map depending on where it sits, so both are
     * accepted; anything else, including null for an unset key, yields null.
     */
    static @Nullable Location deserialize(@Nullable Object object, World world) {
        Map<?, ?> map;
        if (object instanceof ConfigurationSection section) {
            map = section.getValues(false);
        } else if (object instanceof Map<?, ?> values) {
            map = values;
        } else {
            return null;
        }
        return new Location(world, number(map.get("x")), number(map.get("y")), number(map.get("z")),
            (float) number(map.get("yaw")), (float) number(map.get("pitch")));
    }

    private static double number(@Nullable Object value) {
        // A missing or non-numeric coordinate becomes 0 instead of failing the whole location.
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    // ----------------------------------------------------------------------------
    // Lobby, spawns and center
    // ----------------------------------------------------------------------------

    // Null when the arena has no own lobby.
    public @Nullable Location getLobby(World world) {
        return deserialize(file().getData().get(path("lobby")), world);
    }

    public void setLobby(Location location) {
        set("lobby", serialize(location));
    }

    public boolean hasLobby() {
        // Only checks that the key is set; getLobby can still return null if the stored value is
        // not a map.
        return file().getData().isSet(path("lobby"));
    }

    public void removeLobby() {
        set("lobby", null);
    }

    public boolean usesLobbyWorld() {
        // An arena's own lobby takes precedence over the global lobby world.
        return !hasLobby() && plugin.getArenaManager().getLobby().isSet();
    }

    private List<Object> getRawSpawns() {
        // Returns a mutable copy with an empty default, so the add and remove methods below can
        // change it and write it back as a whole.
        return new ArrayList<>(file().getData().getList(path("spawns"), List.of()));
    }

    public int getSpawnCount() {
        // Counts raw entries, including ones deserialize rejects, so it can exceed
        // getSpawns(world).size().
        return getRawSpawns().size();
    }

    public List<Location> getSpawns(World world) {
        List<Location> spawns = new ArrayList<>();
        for (Object spawn : getRawSpawns()) {
            Location location = deserialize(spawn, world);
            if (location != null) {
                spawns.add(location);
            }
        }
        return spawns;
    }

    /**
     * The returned number is 1-based: the first spawn added returns 1.
     */
    public int addSpawn(Location location) {
        List<Object> spawns = getRawSpawns();
        spawns.add(serialize(location));
        set("spawns", spawns);
        return spawns.size();
    }

    public void removeSpawn(int index) {
        List<Object> spawns = getRawSpawns();
        // Index is 0-based; an out-of-range index makes List.remove throw before anything is
        // written, and removing the last spawn deletes the key.
        spawns.remove(index);
        set("spawns", spawns.isEmpty() ? null : spawns);
    }

    public void clearSpawns() {
        set("spawns", null);
    }

    // An unset center is derived from the spawns and falls back to the world spawn.
    public Location getCenter(World world) {
        Location center = deserialize(file().getData().get(path("center")), world);
        if (center != null) {
            return center;
        }
        List<Location> spawns = getSpawns(world);
        if (spawns.isEmpty()) {
            return GameWorld.getSpawn(world);
        }
        // Center is the mean X and Z of the spawns with the first spawn's Y and yaw/pitch 0.
        // Example: spawns (0,64,0) and (10,70,20) give (5,64,10).
        double x = 0, z = 0;
        for (Location spawn : spawns) {
            x += spawn.getX();
            z += spawn.getZ();
        }
        return new Location(world, x / spawns.size(), spawns.getFirst().getY(), z / spawns.size());
    }

    public boolean hasCenter() {
        // True exactly when getCenter has a stored center or spawn entries to average instead of
        // going straight to the world spawn.
        return file().getData().isSet(path("center")) || getSpawnCount() > 0;
    }

    public void setCenter(Location location) {
        set("center", serialize(location));
    }

    public boolean hasAutoGame() {
        return file().getBoolean(path("auto-game"));
    }

    /**
     * Disabling removes the key instead of storing false; hasAutoGame reads the missing key as
     * false.
     */
    public void setAutoGame(boolean enabled) {
        set("auto-game", enabled ? true : null);
    }

    public boolean isInUse() {
        return plugin.getGameManager().getGame(this) != null;
    }

    // ----------------------------------------------------------------------------
    // Setup state
    // ----------------------------------------------------------------------------

    // Anything listed here keeps the arena from being playable.
    public List<Component> getMissingSetup() {
        List<Component> missing = new ArrayList<>();
        File map = getMapFolder();
        // Only non-generated arenas can lack a map; a missing map folder is the only item that
        // blocks play.
        if (map != null && !map.isDirectory()) {
            missing.add(I.i18n(LangText.SETUP_MISSING_MAP, getMapName()));
        }
        return missing;
    }

    // Warnings do not block the game.
    public List<Component> getWarnings() {
        List<Component> warnings = new ArrayList<>();
        // UHC arenas are not warned about having no spawns.
        if (getSpawnCount() == 0 && getType() != GameType.UHC) {
            warnings.add(I.i18n(LangText.SETUP_NO_SPAWNS, name));
        }
        if (!hasLobby() && !usesLobbyWorld()) {
            warnings.add(I.i18n(LangText.SETUP_NO_LOBBY, name));
        }
        // Uses the configured max rather than getMaxPlayers, which is capped by the spawn count
        // and could never exceed it. Example: 3 spawns and max-players 8 warn with 3 and 8.
        int max = getInt("max-players", 1);
        if (getSpawnCount() > 0 && getSpawnCount() < max) {
            warnings.add(I.i18n(LangText.SETUP_FEW_SPAWNS, getSpawnCount(), max));
        }
        ArenaManager arenas = plugin.getArenaManager();
        // Generated arenas pass a null folder and so get -1 and no warning.
        long size = arenas.getLargeMapSize(getMapFolder());
        if (size > 0) {
            warnings.add(I.i18n(LangText.SETUP_LARGE_MAP, getMapName(), size));
        }
        // The global lobby map is checked as well when it is used.
        String lobby = arenas.getLobby().getMapName();
        if (lobby != null && usesLobbyWorld()) {
            long lobbySize = arenas.getLargeMapSize(new File(FileManager.getMapsFolder(), lobby));
            if (lobbySize > 0) {
                warnings.add(I.i18n(LangText.SETUP_LARGE_LOBBY, lobby, lobbySize));
            }
        }
        return warnings;
    }

    public boolean isPlayable() {
        // Warnings are not considered; only blocking setup items count.
        return getMissingSetup().isEmpty();
    }

}
