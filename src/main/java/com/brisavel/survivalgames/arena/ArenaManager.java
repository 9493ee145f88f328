/*
 * Holds the Arena objects for the top-level keys of arenas.yml, looked up by lower-cased name,
 * together with the global lobby, helpers for the maps folder and the edit sessions. startEditing
 * and startEditingLobby create or reuse an EditWorld, store the player's state and switch them to
 * creative mode. stopEditing restores the player, and once the last editor is gone it either
 * unloads the world (generated arenas) or saves it back to its map folder, after which mapChanged
 * drops cached map data and prepared games. The size cache and the trimming set are in-memory
 * state consulted by the setup warnings and the trimming code.
 */
package com.brisavel.survivalgames.arena;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.user.GamePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

// Keeps all arenas, their maps and the worlds being edited.
public class ArenaManager {

    private final SurvivalGames plugin;
    // Keyed by the lower-case arena name.
    private final Map<String, Arena> arenas = new HashMap<>();
    /**
     * Uses the same lower-case key as arenas; an entry exists only while at least one player edits
     * that arena and is removed when the last one leaves.
     */
    private final Map<String, EditWorld> editWorlds = new HashMap<>();
    private final Lobby lobby = new Lobby();
    /**
     * The single lobby edit session, null whenever nobody edits the lobby.
     */
    private @Nullable EditWorld lobbyEdit;

    // One edit world and the players editing it.
    private static final class EditWorld {
        private final GameWorld world;
        /**
         * When this becomes empty in exit(), stopEditing closes the world.
         */
        private final Set<UUID> editors = new HashSet<>();

        private EditWorld(GameWorld world) {
            this.world = world;
        }
    }

    public ArenaManager(SurvivalGames plugin) {
        this.plugin = plugin;
        ConfigurationSection section = plugin.getFileManager().getArenasFile().getData();
        // Only top-level keys are read; each valid one becomes an Arena without its contents being
        // checked, and invalid ones are logged and left in the file.
        for (String name : section.getKeys(false)) {
            if (!Arena.NAME.matcher(name).matches()) {
                Debug.warn("Invalid arena name '" + name + "' in arenas.yml (letters, numbers and _ only)");
                continue;
            }
            // Two keys that differ only in case share one map key, so one of them replaces the
            // other.
            arenas.put(key(name), new Arena(plugin, name));
        }
    }

    private static String key(String name) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return name.toLowerCase(Locale.ROOT);
    }

    // ----------------------------------------------------------------------------
    // Lobby
    // ----------------------------------------------------------------------------

    public Lobby getLobby() {
        return lobby;
    }

    public void setLobbyMap(@Nullable String map) {
        lobby.setMap(map);
        // The lobby is updated before the running games are told to reload it.
        lobbyChanged();
    }

    // Lets all running games reload the lobby.
    public void lobbyChanged() {
        plugin.getGameManager().getGames().forEach(Game::reloadLobby);
    }

    // ----------------------------------------------------------------------------
    // Arenas
    // ----------------------------------------------------------------------------

    public @Nullable Arena get(@Nullable String name) {
        // Case-insensitive, e.g. "ALPHA" finds the arena named "alpha"; a null name gives null.
        return name == null ? null : arenas.get(key(name));
    }

    public List<Arena> getArenas() {
        // Returns a new unmodifiable list sorted by name ignoring case on each call.
        return arenas.values().stream().sorted(Comparator.comparing(Arena::getName, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public Arena create(String name, GameType type, boolean generated, @Nullable Long seed) {
        // An arena already stored under the same lower-case key is replaced in the map; setType
        // writes the type key first, which puts the arena's section into arenas.yml.
        Arena arena = new Arena(plugin, name);
        arena.setType(type);
        if (generated) {
            // Written with the raw name, matching the "name.key" paths that Arena reads.
            plugin.getFileManager().getArenasFile().set(name + ".generate", true);
            if (seed != null) {
                plugin.getFileManager().getArenasFile().set(name + ".seed", seed);
            }
        }
        arenas.put(key(name), arena);
        return arena;
    }

    public void delete(Arena arena) {
        // Prepared games are discarded first, then a GameWorld with the arena name as id and
        // pluginMap true is built only to call delete on it.
        plugin.getGameManager().discardPrepared(arena);
        arena.createWorld(arena.getName(), true).delete();
        File game = VaroGame.getFile(arena);
        // A missing VaroGame file is not an error; a failed delete is only logged and deletion
        // continues.
        if (game.isFile() && !game.delete()) {
            Debug.warn("Couldn't delete " + game);
        }
        arenas.remove(key(arena.getName()));
        // The arena's whole section is removed last, after the manager no longer returns it.
        plugin.getFileManager().getArenasFile().set(arena.getName(), null);
    }

    // ----------------------------------------------------------------------------
    // Maps
    // ----------------------------------------------------------------------------

    public boolean isMap(String name) {
        return new File(FileManager.getMapsFolder(), name).isDirectory();
    }

    public List<String> getMapNames() {
        // listFiles returns null when the folder is missing or can't be read, which becomes an
        // empty list.
        File[] folders = FileManager.getMapsFolder().listFiles(File::isDirectory);
        if (folders == null) {
            return List.of();
        }
        return Arrays.stream(folders).map(File::getName).sorted().toList();
    }

    // Sizes are cached for a minute.
    private final Map<File, long[]> sizes = new HashMap<>();
    /**
     * Cache entries hold {size in bytes, time measured in millis}.
     */
    private static final long SIZE_CACHE_MILLIS = 60_000;
    private static final long LARGE_MAP_MB = 50;

    public long getMapSize(File map) {
        long[] cached = sizes.get(map);
        long now = System.currentTimeMillis();
        // Example: measured at t, a call at t+59_999 returns the cached value and one at t+60_000
        // measures again.
        if (cached != null && now - cached[1] < SIZE_CACHE_MILLIS) {
            return cached[0];
        }
        long size = MapTrimmer.size(map);
        sizes.put(map, new long[]{size, now});
        return size;
    }

    // -1 when the map is not large, otherwise its size in megabytes (at least 1).
    public long getLargeMapSize(@Nullable File map) {
        // Null or non-folder maps, such as those of generated arenas, are never large.
        if (map == null || !map.isDirectory()) {
            return -1;
        }
        long megabytes = getMapSize(map) / (1024 * 1024);
        Long millis = GameWorld.getCopyMillis(map);
        // A measured copy time decides first: 2000 ms or more is slow whatever the size; only
        // without one does a size above 50 MB count. Example: 30 MB copied in 2.5 s gives 30, and
        // a sub-megabyte slow map gives 1 because integer division yields 0.
        boolean slow = millis != null ? millis >= 2_000 : megabytes > LARGE_MAP_MB;
        return slow ? Math.max(1, megabytes) : -1;
    }

    public List<Arena> getArenasOf(File map) {
        // Compares File objects; generated arenas have a null folder and never match.
        return getArenas().stream().filter(arena -> map.equals(arena.getMapFolder())).toList();
    }

    public boolean isLobbyMap(File map) {
        String name = lobby.getMapName();
        // Without a lobby map name no folder counts as the lobby map.
        return name != null && map.equals(new File(FileManager.getMapsFolder(), name));
    }

    /**
     * Maps with a trim in progress, held only in memory.
     */
    private final Set<File> trimming = new HashSet<>();

    // Set for as long as a trim is running on the map.
    public boolean isTrimming(@Nullable File map) {
        return map != null && trimming.contains(map);
    }

    public void setTrimming(File map, boolean trimming) {
        if (trimming) {
            this.trimming.add(map);
        } else {
            this.trimming.remove(map);
        }
    }

    // The areas used by the borders of all arenas of the map - null for the lobby map
    // or when an arena of the map has no border or center.
    public @Nullable List<MapTrimmer.Area> getUsedAreas(File map) {
        // The lobby map yields null, meaning no area limit.
        if (isLobbyMap(map)) {
            return null;
        }
        // Only X and Z of the center are used, and with hasCenter true they come from stored
        // values or spawn averages, so the first loaded world only serves to build the Location.
        World main = Bukkit.getWorlds().getFirst();
        int margin = getTrimMargin();
        List<MapTrimmer.Area> areas = new ArrayList<>();
        for (Arena arena : getArenasOf(map)) {
            int size = arena.getBorderSize();
            // One arena without a border or center makes the whole map unrestricted.
            if (size <= 0 || !arena.hasCenter()) {
                return null;
            }
            Location center = arena.getCenter(main);
            areas.add(MapTrimmer.Area.around(center.getX(), center.getZ(), size, margin));
        }
        // A map with no arenas also yields null.
        return areas.isEmpty() ? null : areas;
    }

    // The larger of view and simulation distance plus three.
    public static int getTrimMargin() {
        // Example: view distance 10 and simulation distance 8 give 13.
        return Math.max(Bukkit.getViewDistance(), Bukkit.getSimulationDistance()) + 3;
    }

    // Whether the map is currently open in an editor.
    public boolean isEdited(File map) {
        // The lobby map counts as edited while a lobby session exists; otherwise any arena using
        // this folder with an open edit entry counts.
        if (isLobbyMap(map) && lobbyEdit != null) {
            return true;
        }
        return getArenasOf(map).stream().anyMatch(arena -> editWorlds.containsKey(key(arena.getName())));
    }

    // Drops the cached size and copy duration of the map and the games prepared from it.
    public void mapChanged(File map) {
        // Clearing these makes the next getLargeMapSize measure the map again.
        sizes.remove(map);
        GameWorld.forgetCopyMillis(map);
        for (Arena arena : getArenasOf(map)) {
            plugin.getGameManager().discardPrepared(arena);
        }
        if (isLobbyMap(map)) {
            lobbyChanged();
        }
    }

    public static List<World> getImportableWorlds() {
        // Worlds that GameWorld reports as plugin worlds are excluded.
        return Bukkit.getWorlds().stream().filter(world -> !GameWorld.isPluginWorld(world)).toList();
    }

    public static @Nullable World getImportableWorld(String name) {
        // The first world whose name matches ignoring case, or null.
        return getImportableWorlds().stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // Spaces become _, anything but letters, numbers and _ is removed.
    public static String toMapName(String worldName) {
        // Example: "My World-2!" becomes "My_World2".
        return worldName.replace(" ", "_").replaceAll("[^A-Za-z0-9_]", "");
    }

    // Copies a loaded world into the maps folder.
    public boolean importWorld(World world, String mapName) {
        File target = new File(FileManager.getMapsFolder(), mapName);
        // An existing file or folder with that name is never overwritten.
        if (target.exists()) {
            return false;
        }
        // Saved first so the copy contains the current state.
        try {
            // A failed save is only logged; the copy proceeds with whatever is on disk.
            world.save();
        } catch (RuntimeException ex) {
            Debug.warn("Couldn't save world '" + world.getName() + "' before copying it: " + ex);
        }
        File source = GameWorld.getFolder(world);
        if (!FileManager.copyFolder(source, target)) {
            Debug.warn("Couldn't copy world '" + world.getName() + "' from " + source + " to " + target);
            // The partial copy is removed so the name is free for another attempt.
            FileManager.deleteDirectory(target);
            return false;
        }
        Debug.info("Imported world '" + world.getName() + "' as map '" + mapName + "'");
        return true;
    }

    // ----------------------------------------------------------------------------
    // Editing
    // ----------------------------------------------------------------------------

    public @Nullable Arena getEditedArena(Player player) {
        // Linear scan returning the arena of the first edit entry that lists the player.
        for (Map.Entry<String, EditWorld> entry : editWorlds.entrySet()) {
            if (entry.getValue().editors.contains(player.getUniqueId())) {
                return arenas.get(entry.getKey());
            }
        }
        return null;
    }

    // The world of the arena as long as anybody edits it.
    public @Nullable World getEditWorld(Arena arena) {
        // Null while nobody edits the arena.
        EditWorld editWorld = editWorlds.get(key(arena.getName()));
        return editWorld == null ? null : editWorld.world.getWorld();
    }

    public boolean isEditingLobby(Player player) {
        return lobbyEdit != null && lobbyEdit.editors.contains(player.getUniqueId());
    }

    public boolean isEditing(Player player) {
        return isEditingLobby(player) || getEditedArena(player) != null;
    }

    public @Nullable World getLobbyEditWorld() {
        return lobbyEdit == null ? null : lobbyEdit.world.getWorld();
    }

    public @Nullable World getEditWorld(Player player) {
        // Lobby editing is checked before arena editing.
        if (isEditingLobby(player)) {
            return getLobbyEditWorld();
        }
        Arena arena = getEditedArena(player);
        return arena == null ? null : getEditWorld(arena);
    }

    // ----------------------------------------------------------------------------
    // Editing flow
    // ----------------------------------------------------------------------------

    private World enter(GamePlayer player, EditWorld editWorld) {
        Player bukkit = player.getPlayer();
        // The player leaves any replay before the world is loaded; their state is stored before
        // cleanPlayer so that restore() in exit() brings back what they had before editing.
        plugin.getReplays().leave(bukkit);
        World world = editWorld.world.load();
        editWorld.editors.add(bukkit.getUniqueId());
        player.getStorage().store();
        player.getStorage().cleanPlayer();
        bukkit.setGameMode(GameMode.CREATIVE);
        return world;
    }

    // True when the last editor left the world.
    private boolean exit(GamePlayer player, EditWorld editWorld) {
        Player bukkit = player.getPlayer();
        editWorld.editors.remove(bukkit.getUniqueId());
        player.getStorage().restore();
        // The teleport to the main world's spawn happens only when the player is still inside the
        // edit world, after their stored state is restored.
        if (editWorld.world.getWorld() != null && bukkit.getWorld().equals(editWorld.world.getWorld())) {
            bukkit.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
        }
        // The caller closes the world only when this is true.
        return editWorld.editors.isEmpty();
    }

    public void startEditing(GamePlayer player, Arena arena) {
        // Arena worlds get the id "edit_" plus the lower-case key, e.g. "edit_alpha", with
        // pluginMap false; a second editor joins the existing world.
        EditWorld editWorld = editWorlds.computeIfAbsent(key(arena.getName()),
            key -> new EditWorld(arena.createWorld("edit_" + key, false)));
        World world = enter(player, editWorld);
        Location lobby = arena.getLobby(world);
        // Goes to the arena's own lobby in the edit world, otherwise to its center, which may
        // itself fall back to the world spawn.
        player.getPlayer().teleport(lobby != null ? lobby : arena.getCenter(world));
    }

    public void startEditingLobby(GamePlayer player) {
        if (lobbyEdit == null) {
            lobbyEdit = new EditWorld(lobby.createEditWorld());
        }
        World world = enter(player, lobbyEdit);
        player.getPlayer().teleport(lobby.getSpawn(world));
    }

    // The edit world is closed once its last editor has left.
    public void stopEditing(GamePlayer player) {
        Player bukkit = player.getPlayer();
        // Lobby editors are handled before arena editors.
        if (lobbyEdit != null && isEditingLobby(bukkit)) {
            EditWorld editWorld = lobbyEdit;
            if (!exit(player, editWorld)) {
                return;
            }
            // The session is cleared before saving, so it ends even if the save fails.
            lobbyEdit = null;
            if (editWorld.world.closeAndSaveToMap()) {
                // Running games reload the lobby only after a successful save.
                lobbyChanged();
            } else {
                Debug.warn("The changes of the lobby world couldn't be saved");
            }
            return;
        }

        Arena arena = getEditedArena(bukkit);
        if (arena == null) {
            return;
        }
        // The entry exists because getEditedArena found the arena through this same key.
        EditWorld editWorld = editWorlds.get(key(arena.getName()));
        if (!exit(player, editWorld)) {
            return;
        }
        // Removed before closing, so the next startEditing builds a fresh world.
        editWorlds.remove(key(arena.getName()));
        // The world of a generated arena is not saved.
        if (arena.isGenerated()) {
            // Generated arenas are unloaded without saving anything back.
            editWorld.world.unload();
        } else if (!editWorld.world.closeAndSaveToMap()) {
            Debug.warn("The changes of the map of arena '" + arena.getName() + "' couldn't be saved");
        } else {
            File map = arena.getMapFolder();
            if (map != null) {
                // After a successful save the cached size, the copy time and the prepared games of
                // the map are dropped.
                mapChanged(map);
            }
        }
    }

    // Stops every online editor.
    public void stopAll() {
        // The sessions are copied into a list because stopEditing removes entries from editWorlds
        // and clears lobbyEdit.
        List<EditWorld> edited = new ArrayList<>(editWorlds.values());
        if (lobbyEdit != null) {
            edited.add(lobbyEdit);
        }
        for (EditWorld editWorld : edited) {
            // stopEditing() modifies the editors set - iterating over a copy.
            for (UUID editor : new ArrayList<>(editWorld.editors)) {
                Player player = Bukkit.getPlayer(editor);
                // Editors who are offline are skipped, so their sessions stay open.
                if (player != null) {
                    stopEditing(plugin.getUser(player));
                }
            }
        }
    }

}
