package com.brisavel.survivalgames.arena;

import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.files.PluginFile;

import java.io.File;

import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * The lobby players wait in - its map and spawn are stored in lobby.yml
 */
public class Lobby {

    private final PluginFile file = new FileManager.DataFile(new File(FileManager.getPluginFolder(), "lobby.yml"));

    @Nullable
    public String getMapName() {
        String map = file.getString("map");
        // Blank strings count as unset, just like a missing key.
        return map == null || map.isBlank() ? null : map;
    }

    @Nullable
    private File getMapFolder() {
        String map = getMapName();
        return map == null ? null : new File(FileManager.getMapsFolder(), map);
    }

    /**
     * Checks if the lobby has a map - its map folder has to exist
     *
     * @return a map is set
     */
    public boolean isSet() {
        File map = getMapFolder();
        // A name whose folder was deleted counts as unset.
        return map != null && map.isDirectory();
    }

    /**
     * Sets the lobby map and resets its spawn
     *
     * @param map map name
     */
    void setMap(@Nullable String map) {
        file.set("map", map);
        // A spawn belongs to one map, so it is cleared when the map changes.
        file.set("spawn", null);
    }

    public void setSpawn(Location location) {
        file.set("spawn", Arena.serialize(location));
    }

    /**
     * Where players spawn in the lobby - the saved spawn when there is one,
     * the world spawn otherwise
     *
     * @param world the world the lobby got loaded into
     * @return spawn location
     */
    public Location getSpawn(World world) {
        Location spawn = Arena.deserialize(file.getData().get("spawn"), world);
        // Without a saved spawn it falls back to the world spawn, lifted off the bottom of the
        // world when needed.
        return spawn != null ? spawn : GameWorld.getSpawn(world);
    }

    /**
     * Creates the temporary world a game waits in - a copy of the lobby map
     *
     * @param id id of the game
     * @return the prepared world
     */
    public GameWorld createWorld(String id) {
        // Not kept, so every game gets a fresh copy of the lobby that is deleted after it unloads.
        return new GameWorld(getMapFolder(), null, "lobby_" + id, false);
    }

    /**
     * Creates the temporary world the lobby gets edited in
     *
     * @return the prepared world
     */
    GameWorld createEditWorld() {
        return new GameWorld(getMapFolder(), null, "lobbyedit", false);
    }

    /**
     * Disables mob spawning and time/weather changes in a lobby world
     *
     * @param world the lobby world
     */
    public static void setup(World world) {
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.SPAWN_MONSTERS, false);
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
    }

}
