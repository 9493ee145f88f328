/*
 * Admin commands for creating, inspecting, editing and configuring arenas and the shared lobby
 * world, bound through cloud annotations. Every handler reaches the arena manager through the
 * plugin singleton and reports back with send. Editing is a per-player session. Arena edit or
 * lobby edit starts it once checkFree confirms the player is free, and the position-based setters
 * only work while the player stands in that edit world. Arena save or lobby save ends the session
 * and may bring back an automatic game. The static helpers create and createGame are shared with
 * the edit, save and creategame paths and can be called from outside the class.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.ArenaManager;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotation.specifier.Greedy;
import com.brisavel.survivalgames.libs.cloud.annotation.specifier.Range;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Flag;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.Nullable;

/**
 * Every command in this class requires the sg.admin permission.
 */
@Permission(value = "sg.admin")
public class CommandArena {

    /**
     * Command prefixes in which the pipe separates aliases, so each command answers to sg,
     * survivalgames and varo. ONE_ARENA adds the arena argument that handlers receive as an Arena
     * parameter.
     */
    static final String ARENA = "sg|survivalgames|varo arena";
    static final String ONE_ARENA = "sg|survivalgames|varo arena <arena>";
    static final String LOBBY = "sg|survivalgames|varo lobby";

    /**
     * Looks up the singleton on every call instead of caching it in a field.
     */
    private static SurvivalGames plugin() {
        return SurvivalGames.getInstance();
    }

    private static ArenaManager arenas() {
        return plugin().getArenaManager();
    }

    /**
     * Passes the sender to I.prefixed along with the message, so the text is built for that
     * recipient and carries the plugin prefix.
     */
    private static void send(CommandSender sender, LangText message, Object... arguments) {
        sender.sendMessage(I.prefixed(sender, message, arguments));
    }

    /**
     * Returns every importable world name whatever the typed input is, leaving prefix filtering to
     * the command framework.
     */
    @Suggestions(value = "importable-worlds")
    public List<String> importableWorlds(CommandContext<CommandSender> sender, String input) {
        return ArenaManager.getImportableWorlds().stream().map(WorldInfo::getName).toList();
    }

    @Suggestions(value = "maps")
    public List<String> maps(CommandContext<CommandSender> sender, String input) {
        return arenas().getMapNames();
    }

    /**
     * Map names come first. The LinkedHashSet drops a world that shares a map's name while keeping
     * that order. List.copyOf returns an unmodifiable list.
     */
    @Suggestions(value = "maps-and-worlds")
    public List<String> mapsAndWorlds(CommandContext<CommandSender> sender, String input) {
        Set<String> names = new LinkedHashSet<>(arenas().getMapNames());
        names.addAll(importableWorlds(sender, input));
        return List.copyOf(names);
    }

    @Command(value = ARENA + " create <name>")
    @CommandDescription(value = "command_arena_create")
    public void createCmd(CommandSender sender, @Argument(value = "name", suggestions = "maps-and-worlds") String name,
                          @Flag(value = "type", suggestions = "game-types") @Nullable String type,
                          @Flag(value = "map", suggestions = "maps") @Nullable String map,
                          @Flag(value = "world", suggestions = "importable-worlds") @Nullable String world,
                          @Flag(value = "generate") boolean generate,
                          @Flag(value = "seed") @Nullable Long seed) {
        // A missing --type flag means SURVIVAL_GAMES. A type that does not parse is reported
        // together with every valid key.
        GameType gameType = type == null ? GameType.SURVIVAL_GAMES : GameType.parse(type);
        if (gameType == null) {
            send(sender, LangText.UNKNOWN_GAME_TYPE, type, String.join(", ", GameType.keys()));
            return;
        }
        // create has already told the sender why it failed, so a null result just ends the
        // command.
        Arena arena = create(sender, name, gameType, map, world, generate, seed);
        if (arena == null) {
            return;
        }
        send(sender, LangText.ARENA_CREATED, arena.getName(), I.i18n(gameType.getDisplayName()));
    }

    /**
     * Validates in this order: the name pattern, a duplicate arena name, then the map source. Each
     * failure messages the sender and returns null. Nothing is registered until every check and
     * any world import has succeeded. For example, "create desert" as survival games with no flags
     * and no map named desert, but an importable world desert, imports that world as map desert
     * and then registers the arena.
     */
    public static @Nullable Arena create(CommandSender sender, String name, GameType type,
                                         @Nullable String map, @Nullable String world, boolean generate,
                                         @Nullable Long seed) {
        if (!Arena.NAME.matcher(name).matches()) {
            send(sender, LangText.ARENA_INVALID_NAME);
            return null;
        }
        if (arenas().get(name) != null) {
            send(sender, LangText.ARENA_EXISTS, name);
            return null;
        }
        // Without --map, the map shares the arena's name.
        String mapName = map != null ? map : name;
        // a UHC arena with no map or world given generates its world if no map or importable world has the name
        if (type == GameType.UHC && map == null && world == null
                && !arenas().isMap(mapName) && ArenaManager.getImportableWorld(mapName) == null) {
            // Reassigning the parameter makes every later step treat this arena as generated.
            generate = true;
        }
        // A generated arena skips all map lookup and import, so --map and --world are ignored when
        // generating.
        if (!generate) {
            if (world == null && !arenas().isMap(mapName)) {
                // Implicit import: with no --world and no existing map, an importable world named
                // like the map is used as the source.
                World importable = ArenaManager.getImportableWorld(mapName);
                if (importable != null) {
                    world = importable.getName();
                }
            }
            if (world != null) {
                // Looked up again whether the name came from the flag or from the implicit match
                // above.
                World target = ArenaManager.getImportableWorld(world);
                if (target == null) {
                    send(sender, LangText.WORLD_NOT_FOUND, world);
                    return null;
                }
                // An import into a name that is already a map is refused, so an explicit --world
                // never lands on an existing map.
                if (arenas().isMap(mapName)) {
                    send(sender, LangText.MAP_EXISTS, mapName);
                    return null;
                }
                if (!arenas().importWorld(target, mapName)) {
                    send(sender, LangText.WORLD_COPY_FAILED, target.getName());
                    return null;
                }
            } else if (!arenas().isMap(mapName)) {
                send(sender, LangText.MAP_MISSING, mapName);
                return null;
            }
        }
        Arena arena = arenas().create(name, type, generate, seed);
        // The map entry is only written when it differs from the arena name. An arena whose map
        // shares its name relies on that default instead.
        if (!generate && !mapName.equals(name)) {
            plugin().getFileManager().getArenasFile().set(name + ".map", mapName);
        }
        if (!generate) {
            // Generated arenas skip the size warning because no map was resolved for them.
            CommandMap.warnIfLarge(sender, mapName);
        }
        return arena;
    }

    @Command(value = ARENA + " list")
    @CommandDescription(value = "command_arena_list")
    public void listCmd(CommandSender sender) {
        // An empty list gives a single message instead of a title with zero entries.
        List<Arena> all = arenas().getArenas();
        if (all.isEmpty()) {
            send(sender, LangText.NO_ARENAS);
            return;
        }
        sender.sendMessage(I.i18n(LangText.ARENA_LIST_TITLE, all.size()));
        for (Arena arena : all) {
            Game game = plugin().getGameManager().getGame(arena);
            // A running game's state wins. Without a game, the entry shows whether the arena is
            // ready to host one.
            Component state = game != null ? I.i18n(game.getState().getDisplayName())
                    : I.i18n(arena.isPlayable() ? LangText.ARENA_NO_GAME : LangText.ARENA_NOT_PLAYABLE);
            sender.sendMessage(I.i18n(LangText.ARENA_LIST_ENTRY, arena.getName(),
                    I.i18n(arena.getType().getDisplayName()), state));
        }
    }

    @Command(value = ONE_ARENA + " info")
    @CommandDescription(value = "command_arena_info")
    public void infoCmd(CommandSender sender, @Argument(value = "arena") Arena arena) {
        sender.sendMessage(I.i18n(LangText.ARENA_INFO_TITLE, arena.getDisplayName()));
        sender.sendMessage(I.i18n(LangText.ARENA_INFO_TYPE,
                I.i18n(arena.getType().getDisplayName()), arena.getName()));
        sender.sendMessage(arena.isGenerated()
                ? I.i18n(LangText.ARENA_INFO_GENERATED, arena.getSeed() == null ? "-" : arena.getSeed())
                : I.i18n(LangText.ARENA_INFO_MAP, arena.getMapName()));
        // The lobby line is shown only for arenas that use the shared lobby world.
        if (arena.usesLobbyWorld()) {
            sender.sendMessage(I.i18n(LangText.ARENA_INFO_LOBBY, arenas().getLobby().getMapName()));
        }
        sender.sendMessage(I.i18n(LangText.ARENA_INFO_PLAYERS, arena.getMinPlayers(), arena.getMaxPlayers(),
                arena.getTeamSize(), arena.getName()));
        sender.sendMessage(I.i18n(LangText.ARENA_INFO_SPAWNS, arena.getSpawnCount(), arena.getName()));
        sender.sendMessage(I.i18n(LangText.ARENA_INFO_BORDER, arena.getBorderSize(), arena.getName()));
        for (Component missing : arena.getMissingSetup()) {
            sender.sendMessage(I.i18n(LangText.ARENA_INFO_MISSING, missing));
        }
        for (Component warning : arena.getWarnings()) {
            sender.sendMessage(I.i18n(LangText.ARENA_INFO_WARNING, warning));
        }
        Game game = plugin().getGameManager().getGame(arena);
        sender.sendMessage(game != null
                ? I.i18n(LangText.ARENA_INFO_GAME, I.i18n(game.getState().getDisplayName()))
                : I.i18n(LangText.ARENA_INFO_NO_GAME, arena.getName()));
    }

    /**
     * Checks three conditions in a fixed order: the player is in a game, is editing the lobby, or
     * is editing an arena. The first match messages the player and returns false, so the edit
     * commands never open a second session for the same player.
     */
    private static boolean checkFree(Player player) {
        Game game = plugin().getUser(player).getGame();
        if (game != null) {
            send(player, LangText.ALREADY_IN_GAME, game.getArena().getName());
            return false;
        }
        if (arenas().isEditingLobby(player)) {
            send(player, LangText.ALREADY_EDITING_LOBBY);
            return false;
        }
        Arena editing = arenas().getEditedArena(player);
        if (editing != null) {
            send(player, LangText.ALREADY_EDITING, editing.getName());
            return false;
        }
        return true;
    }

    @Command(value = ONE_ARENA + " edit")
    @CommandDescription(value = "command_arena_edit")
    public void editCmd(Player player, @Argument(value = "arena") Arena arena, @Flag(value = "prepare") boolean prepare) {
        if (!checkFree(player)) {
            return;
        }
        if (!arena.isPlayable()) {
            // Each missing setup item is sent as its own prefixed line.
            arena.getMissingSetup().forEach(warning -> player.sendMessage(I.prefixed(player, warning)));
            return;
        }
        if (arenas().isTrimming(arena.getMapFolder())) {
            send(player, LangText.MAP_TRIM_BUSY, arena.getMapName());
            return;
        }
        Game game = plugin().getGameManager().getGame(arena);
        // The game check only runs when no edit world is loaded yet for the arena.
        if (game != null && arenas().getEditWorld(arena) == null) {
            // A game in use always blocks editing. An unused game is stopped only when --prepare
            // is given, otherwise the player is told the arena has a game.
            if (!game.isUnused()) {
                send(player, game instanceof VaroGame ? LangText.EDIT_VARO_IN_USE : LangText.EDIT_GAME_IN_USE, arena.getName());
                return;
            }
            if (!prepare) {
                send(player, LangText.EDIT_HAS_GAME, arena.getName());
                return;
            }
            plugin().getGameManager().stopGame(game, false);
        }
        // A RuntimeException while loading the edit world is reported as a load failure. When a
        // game was found above, createGame is asked to bring it back, and createGame itself
        // refuses if the arena still has a game.
        try {
            arenas().startEditing(plugin().getUser(player), arena);
        } catch (RuntimeException ex) {
            send(player, LangText.WORLD_LOAD_FAILED, arena.getName());
            if (game != null) {
                createGame(player, arena);
            }
            return;
        }
        send(player, LangText.EDIT_STARTED, arena.getName());
        // Tells the player the game was removed whenever one was found before editing began.
        if (game != null) {
            send(player, LangText.EDIT_GAME_REMOVED, arena.getName());
        }
    }

    @Command(value = ARENA + " save")
    @CommandDescription(value = "command_arena_save")
    public void saveCmd(Player player) {
        if (arenas().isEditingLobby(player)) {
            arenas().stopEditing(plugin().getUser(player));
            send(player, LangText.LOBBY_EDIT_SAVED);
            return;
        }
        Arena arena = arenas().getEditedArena(player);
        if (arena == null) {
            send(player, LangText.NOT_EDITING);
            return;
        }
        arenas().stopEditing(plugin().getUser(player));
        send(player, LangText.EDIT_SAVED, arena.getName());
        // an arena with an automatic game gets it back once the edit has ended
        if (arena.hasAutoGame() && arenas().getEditWorld(arena) == null
                && plugin().getGameManager().getGame(arena) == null) {
            createGame(player, arena);
        }
    }

    /**
     * Returns the player's location only when they stand in the arena's loaded edit world.
     * Otherwise it messages them and returns null, which every caller treats as abort. Setting the
     * lobby, center or spawns therefore needs an active edit.
     */
    private static @Nullable Location position(Player player, Arena arena) {
        World world = arenas().getEditWorld(arena);
        if (world == null || !player.getWorld().equals(world)) {
            send(player, LangText.NOT_IN_EDIT_WORLD, arena.getName());
            return null;
        }
        return player.getLocation();
    }

    /**
     * Uses floored block coordinates. For example, x 10.7, y 64.0, z -3.2 becomes "10 64 -4".
     */
    private static String format(Location location) {
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    @Command(value = ONE_ARENA + " lobby")
    @CommandDescription(value = "command_arena_lobby")
    public void lobbyCmd(Player player, @Argument(value = "arena") Arena arena) {
        Location position = position(player, arena);
        if (position == null) {
            return;
        }
        // the lobby is the current player position
        arena.setLobby(position);
        send(player, LangText.LOBBY_SET, format(position));
    }

    @Command(value = ONE_ARENA + " lobby remove")
    @CommandDescription(value = "command_arena_lobby_remove")
    public void lobbyRemoveCmd(CommandSender sender, @Argument(value = "arena") Arena arena) {
        // lobbyChanged is called after removal so the arena manager can react to the changed lobby
        // setup. Unlike setting the lobby, removal needs no edit world.
        arena.removeLobby();
        arenas().lobbyChanged();
        send(sender, LangText.ARENA_LOBBY_REMOVED, arena.getName());
    }

    @Command(value = ONE_ARENA + " center")
    @CommandDescription(value = "command_arena_center")
    public void centerCmd(Player player, @Argument(value = "arena") Arena arena) {
        Location position = position(player, arena);
        if (position == null) {
            return;
        }
        arena.setCenter(position);
        send(player, LangText.CENTER_SET, format(position));
    }

    @Command(value = ONE_ARENA + " spawn add")
    @CommandDescription(value = "command_arena_spawn_add")
    public void spawnAddCmd(Player player, @Argument(value = "arena") Arena arena) {
        Location position = position(player, arena);
        if (position == null) {
            return;
        }
        // spawns are centered on the block, the yaw is snapped to 45 degrees and the pitch reset
        Location spawn = new Location(position.getWorld(), position.getBlockX() + 0.5, position.getY(),
                position.getBlockZ() + 0.5, Math.round(position.getYaw() / 45.0F) * 45.0F, 0.0F);
        int number = arena.addSpawn(spawn);
        send(player, LangText.SPAWN_ADDED, number, arena.getName());
    }

    @Command(value = ONE_ARENA + " spawn list")
    @CommandDescription(value = "command_arena_spawn_list")
    public void spawnListCmd(CommandSender sender, @Argument(value = "arena") Arena arena) {
        // Picks the world that the spawns are resolved against: the loaded edit world first, then
        // the sender's own world for a player, and otherwise the first loaded server world, as for
        // the console.
        World world = arenas().getEditWorld(arena);
        if (world == null && sender instanceof Player player) {
            world = player.getWorld();
        }
        if (world == null) {
            world = Bukkit.getWorlds().getFirst();
        }
        List<Location> spawns = arena.getSpawns(world);
        if (spawns.isEmpty()) {
            send(sender, LangText.NO_SPAWNS, arena.getName());
            return;
        }
        sender.sendMessage(I.i18n(LangText.SPAWN_LIST_TITLE, spawns.size(), arena.getName()));
        // Entries are numbered from 1, the same numbering that spawn remove and spawn tp accept.
        for (int i = 0; i < spawns.size(); i++) {
            sender.sendMessage(I.i18n(LangText.SPAWN_LIST_ENTRY, i + 1, format(spawns.get(i)), arena.getName()));
        }
    }

    /**
     * Spawn numbers are 1-based. With 3 spawns, 1 to 3 are accepted and 0 or 4 are rejected with a
     * message.
     */
    private static boolean checkSpawn(CommandSender sender, Arena arena, int spawn) {
        if (spawn < 1 || spawn > arena.getSpawnCount()) {
            send(sender, LangText.SPAWN_NOT_FOUND, spawn, arena.getName());
            return false;
        }
        return true;
    }

    @Command(value = ONE_ARENA + " spawn remove <number>")
    @CommandDescription(value = "command_arena_spawn_remove")
    public void spawnRemoveCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                               @Argument(value = "number") int number) {
        if (!checkSpawn(sender, arena, number)) {
            return;
        }
        // Converts the 1-based number to the list index.
        arena.removeSpawn(number - 1);
        send(sender, LangText.SPAWN_REMOVED, number);
    }

    @Command(value = ONE_ARENA + " spawn tp <number>")
    @CommandDescription(value = "command_arena_spawn_tp")
    public void spawnTpCmd(Player player, @Argument(value = "arena") Arena arena,
                           @Argument(value = "number") int number) {
        if (!checkSpawn(player, arena, number)) {
            return;
        }
        // Teleporting needs the edit world, because getSpawns resolves the stored spawns against
        // it and the player must already be there.
        World world = arenas().getEditWorld(arena);
        if (world == null || !player.getWorld().equals(world)) {
            send(player, LangText.NOT_IN_EDIT_WORLD, arena.getName());
            return;
        }
        player.teleport(arena.getSpawns(world).get(number - 1));
    }

    @Command(value = ONE_ARENA + " spawn clear")
    @CommandDescription(value = "command_arena_spawn_clear")
    public void spawnClearCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                              @Flag(value = "confirm") boolean confirm) {
        // Without --confirm only a prompt is sent and the spawns are kept.
        if (!confirm) {
            send(sender, LangText.SPAWNS_CLEAR_CONFIRM, arena.getName());
            return;
        }
        arena.clearSpawns();
        send(sender, LangText.SPAWNS_CLEARED);
    }

    @Command(value = LOBBY + " setworld <world>")
    @CommandDescription(value = "command_lobby_setworld")
    public void lobbySetWorldCmd(CommandSender sender,
                                 @Argument(value = "world", suggestions = "maps-and-worlds") String world) {
        // Refused while the lobby is being edited, because the edit session holds the current
        // lobby world.
        if (arenas().getLobbyEditWorld() != null) {
            send(sender, LangText.LOBBY_BEING_EDITED);
            return;
        }
        String mapName = world;
        // An existing map name is used as is. Otherwise the argument must name an importable
        // world, whose converted map name is reused if that map already exists and imported if it
        // does not.
        if (!arenas().getMapNames().contains(mapName)) {
            World importable = ArenaManager.getImportableWorld(world);
            if (importable == null) {
                send(sender, LangText.MAP_OR_WORLD_NOT_FOUND, world);
                return;
            }
            mapName = ArenaManager.toMapName(importable.getName());
            if (!arenas().getMapNames().contains(mapName)) {
                // An empty converted name is reported as a copy failure, just like a failed
                // import.
                if (mapName.isEmpty() || !arenas().importWorld(importable, mapName)) {
                    send(sender, LangText.WORLD_COPY_FAILED, importable.getName());
                    return;
                }
                send(sender, LangText.WORLD_IMPORTED, importable.getName(), mapName);
            }
        }
        arenas().setLobbyMap(mapName);
        send(sender, LangText.LOBBY_WORLD_SET, mapName);
        CommandMap.warnIfLarge(sender, mapName);
    }

    @Command(value = LOBBY + " remove")
    @CommandDescription(value = "command_lobby_remove")
    public void lobbyRemoveWorldCmd(CommandSender sender) {
        if (arenas().getLobbyEditWorld() != null) {
            send(sender, LangText.LOBBY_BEING_EDITED);
            return;
        }
        // Passing null clears the lobby map. This is also refused while the lobby is being edited.
        arenas().setLobbyMap(null);
        send(sender, LangText.LOBBY_WORLD_REMOVED);
    }

    @Command(value = LOBBY + " edit")
    @CommandDescription(value = "command_lobby_edit")
    public void lobbyEditCmd(Player player) {
        if (!checkFree(player)) {
            return;
        }
        // The lobby must be set before it can be edited.
        if (!arenas().getLobby().isSet()) {
            send(player, LangText.LOBBY_WORLD_MISSING);
            return;
        }
        String map = arenas().getLobby().getMapName();
        // The trimming check uses the lobby map's folder under the maps folder. It is skipped when
        // the lobby has no map name.
        if (map != null && arenas().isTrimming(new File(FileManager.getMapsFolder(), map))) {
            send(player, LangText.MAP_TRIM_BUSY, map);
            return;
        }
        // A RuntimeException while loading the lobby world is reported, and no session is started.
        try {
            arenas().startEditingLobby(plugin().getUser(player));
        } catch (RuntimeException ex) {
            send(player, LangText.LOBBY_WORLD_LOAD_FAILED);
            return;
        }
        send(player, LangText.LOBBY_EDIT_STARTED);
    }

    @Command(value = LOBBY + " setspawn")
    @CommandDescription(value = "command_lobby_setspawn")
    public void lobbySetSpawnCmd(Player player) {
        World world = arenas().getLobbyEditWorld();
        if (world == null || !player.getWorld().equals(world)) {
            send(player, LangText.NOT_IN_LOBBY_WORLD);
            return;
        }
        // Stores the exact location, unlike arena spawns, which are centered and snapped.
        arenas().getLobby().setSpawn(player.getLocation());
        send(player, LangText.LOBBY_SPAWN_SET, format(player.getLocation()));
    }

    @Command(value = LOBBY + " save")
    @CommandDescription(value = "command_lobby_save")
    public void lobbySaveCmd(Player player) {
        // Delegates to saveCmd. A player editing an arena rather than the lobby therefore saves
        // that arena here too.
        saveCmd(player);
    }

    @Command(value = ONE_ARENA + " players <min> <max>")
    @CommandDescription(value = "command_arena_players")
    public void playersCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                           @Argument(value = "min") @Range(min = "1", max = "1000") int min,
                           @Argument(value = "max") @Range(min = "1", max = "1000") int max) {
        // The framework enforces the range 1 to 1000 on both values. Equal values pass, and only
        // max below min is rejected.
        if (max < min) {
            send(sender, LangText.PLAYERS_INVALID);
            return;
        }
        arena.setPlayers(min, max);
        send(sender, LangText.PLAYERS_SET, min, max);
        // Warns when some spawns exist but fewer than max. With zero spawns no warning is given
        // here.
        if (arena.getSpawnCount() > 0 && arena.getSpawnCount() < max) {
            send(sender, LangText.SETUP_FEW_SPAWNS, arena.getSpawnCount(), max);
        }
    }

    @Command(value = ONE_ARENA + " teamsize <size>")
    @CommandDescription(value = "command_arena_teamsize")
    public void teamSizeCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                            @Argument(value = "size") @Range(min = "1", max = "100") int size) {
        // The framework limits the size to 1 to 100 before the handler runs.
        arena.setTeamSize(size);
        send(sender, LangText.TEAM_SIZE_SET, size);
    }

    @Command(value = ONE_ARENA + " border <size>")
    @CommandDescription(value = "command_arena_border")
    public void borderCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                          @Argument(value = "size") @Range(min = "0", max = "60000000") int size) {
        arena.setBorderSize(size);
        // A size of 0 is reported as the border being removed. Any other size is reported as set.
        send(sender, size == 0 ? LangText.BORDER_REMOVED : LangText.BORDER_SET, size);
    }

    @Command(value = ONE_ARENA + " type <type>")
    @CommandDescription(value = "command_arena_type")
    public void typeCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                        @Argument(value = "type", suggestions = "game-types") String type) {
        // The type is parsed before the in-use check, so a bad type is reported even for a busy
        // arena.
        GameType gameType = GameType.parse(type);
        if (gameType == null) {
            send(sender, LangText.UNKNOWN_GAME_TYPE, type, String.join(", ", GameType.keys()));
            return;
        }
        if (arena.isInUse()) {
            send(sender, LangText.ARENA_IN_USE, arena.getName());
            return;
        }
        arena.setType(gameType);
        // Discards anything prepared for the arena, since it was prepared under the previous type.
        plugin().getGameManager().discardPrepared(arena);
        send(sender, LangText.TYPE_SET, I.i18n(gameType.getDisplayName()));
    }

    @Command(value = ONE_ARENA + " displayname <name>")
    @CommandDescription(value = "command_arena_displayname")
    public void displayNameCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                               @Argument(value = "name") @Greedy String name) {
        // Greedy takes the rest of the input, spaces included. "reset" in any case stores null,
        // and the reply shows whatever getDisplayName then returns.
        arena.setDisplayName(name.equalsIgnoreCase("reset") ? null : name);
        send(sender, LangText.DISPLAY_NAME_SET, arena.getDisplayName());
    }

    /**
     * Checks in order: this server is a network lobby, the arena already has a game, the arena is
     * not playable, or a game is already being created. Any match messages the sender and stops.
     * Otherwise creation is requested as a future, and its outcome is reported from the
     * whenComplete callback.
     */
    public static void createGame(CommandSender sender, Arena arena) {
        if (plugin().getNetworkManager().isLobby()) {
            send(sender, LangText.NO_GAMES_ON_LOBBY);
            return;
        }
        if (plugin().getGameManager().getGame(arena) != null) {
            send(sender, LangText.GAME_EXISTS, arena.getName());
            return;
        }
        if (!arena.isPlayable()) {
            arena.getMissingSetup().forEach(warning -> sender.sendMessage(I.prefixed(sender, warning)));
            return;
        }
        if (plugin().getGameManager().isCreating(arena)) {
            send(sender, LangText.GAME_PREPARING, arena.getName());
            return;
        }
        CompletableFuture<Game> game = plugin().getGameManager().createGameLater(arena);
        // When the future is already complete there is no "preparing" message. whenComplete then
        // runs at once on the calling thread and sends only the result.
        if (!game.isDone()) {
            send(sender, LangText.GAME_PREPARING, arena.getName());
        }
        game.whenComplete((unused, failure) -> {
            if (failure == null) {
                send(sender, LangText.GAME_CREATED, arena.getName());
                return;
            }
            // A failure is logged with its cause and shown to the sender as a world load failure.
            Debug.warn("Couldn't create the game of arena '" + arena.getName() + "'", failure);
            send(sender, LangText.WORLD_LOAD_FAILED, arena.getName());
        });
    }

    @Command(value = ONE_ARENA + " creategame")
    @CommandDescription(value = "command_arena_creategame")
    public void createGameCmd(CommandSender sender, @Argument(value = "arena") Arena arena) {
        // The auto-game flag is set before createGame runs. A refused or failed creation still
        // leaves it on, so a later arena save can bring the game back.
        arena.setAutoGame(true);
        createGame(sender, arena);
    }

    @Command(value = ONE_ARENA + " removegame")
    @CommandDescription(value = "command_arena_removegame")
    public void removeGameCmd(CommandSender sender, @Argument(value = "arena") Arena arena) {
        // Clearing the flag stops arena save from recreating the game. The removed message is sent
        // even when no game existed.
        arena.setAutoGame(false);
        Game game = plugin().getGameManager().getGame(arena);
        if (game != null) {
            plugin().getGameManager().stopGame(game, false);
        }
        send(sender, LangText.GAME_REMOVED, arena.getName());
    }

    @Command(value = ONE_ARENA + " delete")
    @CommandDescription(value = "command_arena_delete")
    public void deleteCmd(CommandSender sender, @Argument(value = "arena") Arena arena,
                          @Flag(value = "confirm") boolean confirm) {
        // The in-use and edit-world checks run before the confirm check, so a busy arena is
        // refused before any confirmation prompt.
        if (arena.isInUse() || arenas().getEditWorld(arena) != null) {
            send(sender, LangText.ARENA_IN_USE, arena.getName());
            return;
        }
        if (!confirm) {
            send(sender, LangText.ARENA_DELETE_CONFIRM, arena.getName());
            return;
        }
        arenas().delete(arena);
        send(sender, LangText.ARENA_DELETED, arena.getName());
    }

}
