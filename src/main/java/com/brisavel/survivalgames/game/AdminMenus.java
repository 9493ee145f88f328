/*
 * Builds the admin's chest menus, which mirror the /sg command tree: a main page leads to the
 * new-game wizard, the arena list and arena pages, the lobby pages and the game control pages.
 * Each page is rebuilt from the current arena manager and game manager state every time it opens,
 * so it shows values as of that moment. Most buttons build a command string and pass it to
 * Menus.run, which leaves checks and changes to the command handlers. The run helper pairs a
 * command with reopening a page, and each page passes a back callback on, so the back button
 * returns to the page that opened it.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.ArenaManager;
import com.brisavel.survivalgames.arena.Lobby;
import com.brisavel.survivalgames.commands.CommandArena;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The admin's graphical equivalents of the {@code /sg} commands.
 *
 * <p>Actions run the matching command underneath (through {@link Menus#run}).
 */
public final class AdminMenus {

    /** Change steps used for the player counts. */
    private static final int[] PLAYER_STEPS = {-5, -1, 1, 5};
    /** Change steps used for the border size. */
    private static final int[] BORDER_STEPS = {-100, -10, 10, 100};

    /**
     * Holds only static page builders and is never instantiated.
     */
    private AdminMenus() {
    }

    private static SurvivalGames plugin() {
        // Looks up the plugin singleton on each call, so every page reads the managers afresh
        // rather than a cached reference.
        return SurvivalGames.getInstance();
    }

    private static ItemStack icon(Material icon) {
        return ItemStack.of(icon);
    }

    /** Runs a command and then returns to the menu it was started from. */
    private static Consumer<Player> run(String command, Consumer<Player> back) {
        // The command runs first and the page reopens second, so the reopened page reads arena and
        // game values after Menus.run has returned.
        return player -> {
            Menus.run(player, command);
            back.accept(player);
        };
    }

    /** Adds a back button leading to the menu that opened this one. */
    private static void back(Menu menu, Consumer<Player> back) {
        menu.back(back);
    }

    /** The main admin menu. */
    public static void open(Player player) {
        // The arena and game counts in the lore are read once here, so they stay as they were
        // until the page is opened again.
        Menu menu = new Menu(I.i18n(LangText.GUI_ADMIN));
        menu.button(icon(Material.NETHER_STAR), I.i18n(LangText.GUI_NEW_GAME),
                I.itemLines(LangText.GUI_NEW_GAME_LORE), AdminMenus::openNewGame);
        menu.button(icon(Material.GRASS_BLOCK), I.i18n(LangText.GUI_ADMIN_ARENAS),
                I.itemLines(LangText.GUI_ADMIN_ARENAS_LORE, plugin().getArenaManager().getArenas().size()),
                AdminMenus::openArenas);
        menu.button(icon(Material.IRON_SWORD), I.i18n(LangText.GUI_ADMIN_GAMES),
                I.itemLines(LangText.GUI_ADMIN_GAMES_LORE, plugin().getGameManager().getGames().size()),
                AdminMenus::openGames);
        // Shows the lobby's map name when one is set, otherwise the localized "none" text.
        Lobby lobby = plugin().getArenaManager().getLobby();
        menu.button(icon(Material.OAK_DOOR), I.i18n(LangText.GUI_ADMIN_LOBBY),
                I.itemLines(LangText.GUI_ADMIN_LOBBY_LORE,
                        lobby.isSet() ? lobby.getMapName() : I.i18n(LangText.GUI_LOBBY_NONE)),
                AdminMenus::openLobby);
        // Settings and reload call Menus.run directly instead of run(), so no admin page is
        // reopened after them.
        menu.button(icon(Material.COMPARATOR), I.i18n(LangText.GUI_ADMIN_SETTINGS),
                I.itemLines(LangText.GUI_ADMIN_SETTINGS_LORE),
                clicker -> Menus.run(clicker, "sg settings"));
        menu.button(icon(Material.REPEATER), I.i18n(LangText.GUI_ADMIN_RELOAD),
                I.itemLines(LangText.GUI_ADMIN_RELOAD_LORE),
                clicker -> Menus.run(clicker, "sg reload"));
        // The back button leaves the admin pages for the shared main menu.
        back(menu, Menus::openMain);
        menu.show(player);
    }

    // region arenas

    /** All arenas, each leading to its own setup page. */
    public static void openArenas(Player player) {
        Menu menu = new Menu(I.i18n(LangText.GUI_ARENAS));
        // One button per arena, in the order getArenas returns them.
        for (Arena arena : plugin().getArenaManager().getArenas()) {
            Game game = plugin().getGameManager().getGame(arena);
            // With a game, its state is shown; without one, the text depends on whether the arena
            // is playable.
            Component state = game != null
                    ? I.i18n(game.getState().getDisplayName())
                    : I.i18n(arena.isPlayable() ? LangText.ARENA_NO_GAME : LangText.ARENA_NOT_PLAYABLE);
            List<Component> lore = new ArrayList<>();
            lore.add(I.i18n(LangText.GUI_ARENA_TYPE, I.i18n(arena.getType().getDisplayName())));
            lore.add(I.i18n(LangText.GUI_ARENA_STATE, state));
            // Each missing setup item becomes its own lore line under type and state.
            for (Component missing : arena.getMissingSetup()) {
                lore.add(I.i18n(LangText.ARENA_INFO_MISSING, missing));
            }
            lore.add(Component.empty());
            lore.add(I.i18n(LangText.GUI_CLICK_TO_OPEN));
            // An unplayable arena shows a barrier even if it has a game; otherwise a filled map
            // means a game exists and a plain map means none.
            Material icon = !arena.isPlayable() ? Material.BARRIER
                    : game != null ? Material.FILLED_MAP : Material.MAP;
            menu.button(icon(icon), Component.text(arena.getName(), NamedTextColor.YELLOW),
                    lore, clicker -> openArena(clicker, arena));
        }
        // Creating an arena here goes through the same wizard as the main menu's new-game button,
        // so the arena is created together with its game.
        menu.button(icon(Material.WRITABLE_BOOK), I.i18n(LangText.GUI_ARENA_CREATE),
                I.itemLines(LangText.GUI_ARENA_CREATE_LORE), AdminMenus::openNewGame);
        back(menu, AdminMenus::open);
        menu.show(player);
    }

    /** Creates and opens a game — step 1: the type. */
    public static void openNewGame(Player player) {
        Menu menu = new Menu(I.i18n(LangText.GUI_NEW_GAME_TYPE));
        // One button per GameType, in declaration order; the chosen type is carried into step 2.
        for (GameType type : GameType.values()) {
            menu.button(icon(type.getIcon()), I.i18n(type.getDisplayName()),
                    I.itemLines(LangText.GUI_NEW_GAME_TYPE_LORE), clicker -> openNewGameMap(clicker, type));
        }
        back(menu, AdminMenus::open);
        menu.show(player);
    }

    /** Creates and opens a game — step 2: the map it takes place on. */
    public static void openNewGameMap(Player player, GameType type) {
        ArenaManager arenaManager = plugin().getArenaManager();
        Menu menu = new Menu(I.i18n(LangText.GUI_NEW_GAME_MAP, I.i18n(type.getDisplayName())));
        // Every type but Duels can use a generated map.
        boolean generate = type != GameType.DUELS;
        // roll only decides where the generate button goes, not whether it exists.
        boolean roll = type == GameType.VARO || type == GameType.UHC;
        // Wrapped in a Runnable so the same button can be added before or after the map list; null
        // map and null world tell createGame to generate.
        Runnable generateAction = () -> menu.button(icon(Material.WHEAT_SEEDS),
                I.i18n(LangText.GUI_NEW_GAME_GENERATE),
                I.itemLines(LangText.GUI_NEW_GAME_GENERATE_LORE),
                clicker -> createGame(clicker, type, null, null));
        // Varo and UHC list the generate option first, the others last.
        if (generate && roll) {
            generateAction.run();
        }
        // The stored map names serve twice: as buttons, and as a filter for the world list below.
        List<String> maps = arenaManager.getMapNames();
        for (String map : maps) {
            menu.button(icon(Material.MAP), Component.text(map, NamedTextColor.YELLOW),
                    I.itemLines(LangText.GUI_NEW_GAME_MAP_LORE), clicker -> createGame(clicker, type, map, null));
        }
        for (World world : ArenaManager.getImportableWorlds()) {
            String name = world.getName();
            // A world whose name matches a stored map is skipped, so each name appears once and
            // the map button wins.
            if (maps.contains(name)) {
                continue;
            }
            menu.button(icon(Material.GRASS_BLOCK), Component.text(name, NamedTextColor.YELLOW),
                    I.itemLines(LangText.GUI_NEW_GAME_WORLD_LORE), clicker -> createGame(clicker, type, null, name));
        }
        // For example, DUELS gets no generate button at all, VARO gets it first, and
        // SURVIVAL_GAMES gets it last.
        if (generate && !roll) {
            generateAction.run();
        }
        back(menu, AdminMenus::openNewGame);
        menu.show(player);
    }

    /** Creates the arena and its game, then turns the page to it. */
    private static void createGame(Player player, GameType type, @Nullable String map, @Nullable String world) {
        ArenaManager arenaManager = plugin().getArenaManager();
        // The base name is the map, else the world, else "sg" for SURVIVAL_GAMES, else the type
        // key; generating a UHC arena starts from type.getKey().
        String base = map != null ? map : world != null ? world
                : type == GameType.SURVIVAL_GAMES ? "sg" : type.getKey();
        // A name is taken if an arena already has it; when no map was picked, a name equal to a
        // stored map is taken too, while a picked map may give its own name to the arena.
        String name = freeName(base, candidate -> arenaManager.get(candidate) != null
                || (map == null && arenaManager.isMap(candidate)));
        // The boolean is true only when neither a map nor a world was given, which is the generate
        // case.
        Arena arena = CommandArena.create(player, name, type, map, world, map == null && world == null, null);
        // A null arena means creation did not go through; the method stops without creating a game
        // or opening a page.
        if (arena == null) {
            return;
        }
        // Auto-game is set on the arena before its game is created.
        arena.setAutoGame(true);
        CommandArena.createGame(player, arena);
        // Opens the new arena's page, which checks again that the arena is registered under its
        // name.
        openArena(player, arena);
    }

    /** Derives a name from {@code base} that {@code taken} does not yet know. */
    static String freeName(String base, Predicate<String> taken) {
        // Every character other than ASCII letters, digits and underscore becomes an underscore,
        // so "My Map!" becomes "My_Map_".
        String name = base.replaceAll("[^A-Za-z0-9_]", "_");
        // The cut to 28 characters happens before any suffix, so a numbered result can be longer:
        // 28 characters plus "_2" gives 30.
        if (name.length() > 28) {
            name = name.substring(0, 28);
        }
        // An empty base, or one that becomes empty, falls back to "arena".
        if (name.isEmpty()) {
            name = "arena";
        }
        String candidate = name;
        int number = 2;
        // Suffixes are added to the cleaned name, not to the last candidate: "My_Map", then
        // "My_Map_2", "My_Map_3" and so on until taken rejects one.
        while (taken.test(candidate)) {
            candidate = name + "_" + number++;
        }
        return candidate;
    }

    /** An arena's page — everything under {@code /sg arena <arena> ...}. */
    public static void openArena(Player player, Arena arena) {
        // Compared by identity, so an arena removed and re-created under the same name also counts
        // as gone, and the list page opens instead.
        if (plugin().getArenaManager().get(arena.getName()) != arena) {
            // No longer registered under this name.
            openArenas(player);
            return;
        }
        // The prefix ends in a space so subcommands can be added directly, as in "sg arena foo
        // lobby".
        String command = "sg arena " + arena.getName() + " ";
        // Reopening goes through openArena again, so the registration check runs after every
        // command.
        Consumer<Player> back = clicker -> openArena(clicker, arena);

        Menu menu = new Menu(I.i18n(LangText.GUI_ARENA, arena.getName()));
        Game game = plugin().getGameManager().getGame(arena);
        // In edit mode the point buttons run their command without reopening this page, since the
        // command uses the admin's current position.
        if (plugin().getArenaManager().getEditedArena(player) == arena) {
            // While this arena is being edited, points are set where the admin stands.
            menu.button(icon(Material.OAK_DOOR), I.i18n(LangText.GUI_ARENA_SET_LOBBY),
                    I.itemLines(LangText.GUI_ARENA_HERE_LORE), clicker -> Menus.run(clicker, command + "lobby"));
            menu.button(icon(Material.BEACON), I.i18n(LangText.GUI_ARENA_SET_CENTER),
                    I.itemLines(LangText.GUI_ARENA_HERE_LORE), clicker -> Menus.run(clicker, command + "center"));
            menu.button(icon(Material.HEAVY_WEIGHTED_PRESSURE_PLATE), I.i18n(LangText.GUI_ARENA_ADD_SPAWN),
                    I.itemLines(LangText.GUI_ARENA_SPAWNS_LORE, arena.getSpawnCount()),
                    clicker -> Menus.run(clicker, command + "spawn add"));
            // Save is sent without an arena name, then this page is reopened to leave edit mode.
            menu.button(icon(Material.LIME_DYE), I.i18n(LangText.GUI_ARENA_SAVE),
                    I.itemLines(LangText.GUI_ARENA_SAVE_LORE), run("sg arena save", back));
        } else {
            // An unused game without an edit world asks for confirmation first.
            if (game != null && game.isUnused() && plugin().getArenaManager().getEditWorld(arena) == null) {
                menu.button(icon(Material.WOODEN_AXE), I.i18n(LangText.GUI_ARENA_EDIT),
                        I.itemLines(LangText.GUI_ARENA_EDIT_LORE), clicker -> openPrepareEdit(clicker, arena));
            } else {
                // When the confirm page is not needed, edit runs at once and no page is reopened.
                menu.button(icon(Material.WOODEN_AXE), I.i18n(LangText.GUI_ARENA_EDIT),
                        I.itemLines(LangText.GUI_ARENA_EDIT_LORE), clicker -> Menus.run(clicker, command + "edit"));
            }
        }

        // Setup summary with missing fields and warnings; clicking opens the setup page.
        List<Component> setup = new ArrayList<>(I.itemLines(LangText.GUI_ARENA_SETUP_LORE,
                arena.getMinPlayers(), arena.getMaxPlayers(), arena.getTeamSize(),
                arena.getSpawnCount(), arena.getBorderSize()));
        // Missing items come before warnings, and both follow the five values passed above in the
        // order min, max, team size, spawns and border.
        for (Component missing : arena.getMissingSetup()) {
            setup.add(I.i18n(LangText.ARENA_INFO_MISSING, missing));
        }
        for (Component warning : arena.getWarnings()) {
            setup.add(I.i18n(LangText.ARENA_INFO_WARNING, warning));
        }
        setup.add(Component.empty());
        setup.add(I.i18n(LangText.GUI_ARENA_SETUP_CLICK));
        menu.button(icon(Material.BOOK), I.i18n(LangText.GUI_ARENA_SETUP), setup, clicker -> openSetup(clicker, arena));

        if (game == null) {
            // The type can only be changed while the arena has no game.
            menu.button(icon(arena.getType().getIcon()), I.i18n(LangText.GUI_ARENA_CHANGE_TYPE),
                    I.itemLines(LangText.GUI_ARENA_CHANGE_TYPE_LORE, I.i18n(arena.getType().getDisplayName())),
                    clicker -> openType(clicker, arena));
            // After creategame this page is rebuilt, so the type and create buttons give way to
            // the game and remove buttons.
            menu.button(icon(Material.EMERALD), I.i18n(LangText.GUI_ARENA_CREATE_GAME),
                    I.itemLines(LangText.GUI_ARENA_CREATE_GAME_LORE), run(command + "creategame", back));
        } else {
            menu.button(icon(Material.IRON_SWORD), I.i18n(LangText.GUI_ARENA_GAME),
                    List.of(I.i18n(LangText.GUI_GAME_STATE, I.i18n(game.getState().getDisplayName())),
                            I.i18n(LangText.GUI_CLICK_TO_OPEN)),
                    clicker -> openGame(clicker, arena));
            // Removing the game reopens this page, which then offers type change and game creation
            // again.
            menu.button(icon(Material.REDSTONE), I.i18n(LangText.GUI_ARENA_REMOVE_GAME),
                    I.itemLines(LangText.GUI_ARENA_REMOVE_GAME_LORE), run(command + "removegame", back));
        }
        back(menu, AdminMenus::openArenas);
        menu.show(player);
    }

    /** The kinds of games: `/sg arena … type`. */
    private static void openType(Player player, Arena arena) {
        Consumer<Player> back = clicker -> openArena(clicker, arena);
        Menu menu = new Menu(I.i18n(LangText.GUI_ARENA_TYPE_TITLE, arena.getName()));
        // The current type is still a button with its own lore; clicking it sends the type command
        // for the type the arena already has.
        for (GameType type : GameType.values()) {
            List<Component> lore = type == arena.getType()
                    ? List.of(I.i18n(LangText.GUI_ARENA_TYPE_CURRENT))
                    : I.itemLines(LangText.GUI_ARENA_TYPE_CHOOSE);
            menu.button(icon(type.getIcon()), I.i18n(type.getDisplayName()), lore,
                    run("sg arena " + arena.getName() + " type " + type.getKey(), back));
        }
        // The back button and every type button both return to the arena page.
        back(menu, back);
        menu.show(player);
    }

    /** An edit session is only opened after an explicit confirmation. */
    private static void openPrepareEdit(Player player, Arena arena) {
        Menu menu = new Menu(I.i18n(LangText.GUI_EDIT_PREPARE, arena.getName()));
        // The confirmed edit runs with --prepare, and no page is reopened after it.
        menu.button(icon(Material.WOODEN_AXE), I.i18n(LangText.GUI_EDIT_PREPARE_YES),
                I.itemLines(LangText.GUI_EDIT_PREPARE_LORE),
                clicker -> Menus.run(clicker, "sg arena " + arena.getName() + " edit --prepare"));
        back(menu, clicker -> openArena(clicker, arena));
        menu.show(player);
    }

    /** The setup page — the arena's adjustable numbers. */
    public static void openSetup(Player player, Arena arena) {
        String command = "sg arena " + arena.getName() + " ";
        // Number pages return here, so their back buttons land on the setup page rather than on
        // the arena page.
        Consumer<Player> back = clicker -> openSetup(clicker, arena);
        Menu menu = new Menu(I.i18n(LangText.GUI_SETUP, arena.getName()));
        // Each count is guarded by the other one: min must never end up above max.
        number(menu, Material.PLAYER_HEAD, LangText.GUI_SETUP_MIN_PLAYERS, arena::getMinPlayers,
                PLAYER_STEPS, 1, 1000,
                value -> command + "players " + value + " " + Math.max(value, arena.getMaxPlayers()), back);
        // Max example: with min 6 and max 8, a -5 on max gives 3, min(3, 6) is 3, and "players 3
        // 3" pulls min down. The min button mirrors it: with min 3 and max 8, +5 sends "players 8
        // 8".
        number(menu, Material.PLAYER_HEAD, LangText.GUI_SETUP_MAX_PLAYERS, arena::getMaxPlayers,
                PLAYER_STEPS, 1, 1000,
                value -> command + "players " + Math.min(value, arena.getMinPlayers()) + " " + value, back);
        // Team size may range from 1 to 100 and uses the player steps.
        number(menu, Material.WHITE_BANNER, LangText.GUI_SETUP_TEAM_SIZE, arena::getTeamSize,
                PLAYER_STEPS, 1, 100, value -> command + "teamsize " + value, back);
        // Border size may range from 0 to 60000000 and moves in steps of 10 or 100.
        number(menu, Material.IRON_BARS, LangText.GUI_SETUP_BORDER, arena::getBorderSize,
                BORDER_STEPS, 0, 60000000, value -> command + "border " + value, back);
        // The full details come from the info command.
        menu.button(icon(Material.BOOK), I.i18n(LangText.GUI_SETUP_DETAILS),
                I.itemLines(LangText.GUI_SETUP_DETAILS_LORE),
                clicker -> Menus.run(clicker, command + "info"));
        // The setup page's own back button goes up to the arena page.
        back(menu, clicker -> openArena(clicker, arena));
        menu.show(player);
    }

    /** A number next to its current value; clicking opens the step menu. */
    private static void number(Menu menu, Material icon, LangText label, IntSupplier get,
                               int[] steps, int min, int max, IntFunction<String> command,
                               Consumer<Player> back) {
        // The value in the lore is read when the setup page is built; the supplier itself is
        // passed on so the step page reads it again.
        menu.button(icon(icon), I.i18n(label),
                List.of(I.i18n(LangText.GUI_SETTINGS_VALUE, get.getAsInt()), I.i18n(LangText.GUI_SETTINGS_CHANGE)),
                clicker -> openNumber(clicker, label, get, steps, min, max, command, back));
    }

    /**
     * Step page for one number: one button per step that keeps the result inside min to max, each
     * sending the command for the new value and reopening this page.
     */
    private static void openNumber(Player player, LangText label, IntSupplier get, int[] steps,
                                   int min, int max, IntFunction<String> command, Consumer<Player> back) {
        // Read fresh on each open, so after a click the next steps start from whatever the getter
        // now returns.
        int current = get.getAsInt();
        Menu menu = new Menu(I.i18n(LangText.GUI_NUMBER, I.i18n(label), current));
        for (int step : steps) {
            // With current 3, PLAYER_STEPS and min 1, -5 gives -2 and is left out, while 2, 4 and
            // 8 are offered.
            int value = current + step;
            if (value < min || value > max) {
                continue;
            }
            // Only positive steps get a "+"; negative numbers already carry their "-".
            menu.button(icon(step < 0 ? Material.RED_DYE : Material.LIME_DYE),
                    Component.text((step > 0 ? "+" : "") + step, step < 0 ? NamedTextColor.RED : NamedTextColor.GREEN),
                    List.of(I.i18n(LangText.GUI_SETTINGS_VALUE, value)),
                    run(command.apply(value),
                            clicker -> openNumber(clicker, label, get, steps, min, max, command, back)));
        }
        // The back callback from the setup page is passed along on every reopen, so back always
        // reaches the setup page.
        back(menu, back);
        menu.show(player);
    }

    // endregion

    // region lobby

    /** The global lobby: set up, edited and placed. */
    public static void openLobby(Player player) {
        ArenaManager arenaManager = plugin().getArenaManager();
        Lobby lobby = arenaManager.getLobby();
        Menu menu = new Menu(I.i18n(LangText.GUI_LOBBY));
        // In lobby edit mode, set spawn runs without reopening a page, while save reopens the
        // lobby page.
        if (arenaManager.isEditingLobby(player)) {
            menu.button(icon(Material.HEAVY_WEIGHTED_PRESSURE_PLATE), I.i18n(LangText.GUI_LOBBY_SET_SPAWN),
                    I.itemLines(LangText.GUI_ARENA_HERE_LORE), clicker -> Menus.run(clicker, "sg lobby setspawn"));
            menu.button(icon(Material.LIME_DYE), I.i18n(LangText.GUI_LOBBY_SAVE),
                    I.itemLines(LangText.GUI_ARENA_SAVE_LORE), run("sg lobby save", AdminMenus::openLobby));
        } else {
            // Edit and remove appear only once a lobby map is set, while choosing a map is always
            // offered.
            if (lobby.isSet()) {
                menu.button(icon(Material.WOODEN_AXE), I.i18n(LangText.GUI_LOBBY_EDIT),
                        I.itemLines(LangText.GUI_LOBBY_EDIT_LORE), clicker -> Menus.run(clicker, "sg lobby edit"));
            }
            menu.button(icon(Material.GRASS_BLOCK), I.i18n(LangText.GUI_LOBBY_CHOOSE),
                    I.itemLines(LangText.GUI_LOBBY_CHOOSE_LORE,
                            lobby.isSet() ? lobby.getMapName() : I.i18n(LangText.GUI_LOBBY_NONE)),
                    AdminMenus::openLobbyWorlds);
            if (lobby.isSet()) {
                menu.button(icon(Material.BARRIER), I.i18n(LangText.GUI_LOBBY_REMOVE),
                        I.itemLines(LangText.GUI_LOBBY_REMOVE_LORE), run("sg lobby remove", AdminMenus::openLobby));
            }
        }
        back(menu, AdminMenus::open);
        menu.show(player);
    }

    /** The maps and worlds that can become the lobby map. */
    public static void openLobbyWorlds(Player player) {
        List<String> maps = plugin().getArenaManager().getMapNames();
        Menu menu = new Menu(I.i18n(LangText.GUI_LOBBY_WORLDS));
        // Stored maps are listed first, each setting the lobby and returning to the lobby page.
        for (String map : maps) {
            menu.button(icon(Material.MAP), Component.text(map, NamedTextColor.YELLOW),
                    I.itemLines(LangText.GUI_LOBBY_MAP_LORE), run("sg lobby setworld " + map, AdminMenus::openLobby));
        }
        // Worlds already listed as maps are skipped here as well.
        for (World world : ArenaManager.getImportableWorlds()) {
            String name = world.getName();
            // Worlds with a space in the name get no button — the world
            // command cannot address them.
            if (!maps.contains(name) && !name.contains(" ")) {
                menu.button(icon(Material.GRASS_BLOCK), Component.text(name, NamedTextColor.YELLOW),
                        I.itemLines(LangText.GUI_LOBBY_WORLD_LORE), run("sg lobby setworld " + name, AdminMenus::openLobby));
            }
        }
        back(menu, AdminMenus::openLobby);
        menu.show(player);
    }

    // endregion

    // region games

    /** All games, each leading to its control page. */
    public static void openGames(Player player) {
        Menu menu = new Menu(I.i18n(LangText.GUI_GAMES));
        // One button per game, in the order getGames returns them.
        for (Game game : plugin().getGameManager().getGames()) {
            Arena arena = game.getArena();
            // In the lobby the count is the participants who joined; in any other state it is
            // getPlayers().
            List<Component> lore = Menus.gameLore(I.i18n(game.getType().getDisplayName()),
                    I.i18n(game.getState().getDisplayName()),
                    game.getState() == GameState.LOBBY ? game.getParticipants().size() : game.getPlayers().size(),
                    game.getMaxPlayers());
            // The added line means the list that gameLore returns must be modifiable.
            lore.add(I.i18n(LangText.GUI_CLICK_TO_OPEN));
            menu.button(icon(Menus.gameIcon(game.getState())), arena.getDisplayName(), lore, clicker -> openGame(clicker, arena));
        }
        back(menu, AdminMenus::open);
        menu.show(player);
    }

    /** One game's control page — everything from `/sg game <arena>`, clickable. */
    public static void openGame(Player player, Arena arena) {
        Game game = plugin().getGameManager().getGame(arena);
        // If the arena has no game any more, the game list opens instead of an empty page.
        if (game == null) {
            openGames(player);
            return;
        }
        String command = "sg game " + arena.getName() + " ";
        Consumer<Player> back = clicker -> openGame(clicker, arena);

        Menu menu = new Menu(I.i18n(LangText.GUI_CONTROL, arena.getName()));
        GameState state = game.getState();
        // Start and force start are offered only while the game is in LOBBY; the start lore
        // compares participants against the arena's minimum.
        if (state == GameState.LOBBY) {
            menu.button(icon(Material.LIME_DYE), I.i18n(LangText.GUI_CONTROL_START),
                    I.itemLines(LangText.GUI_CONTROL_START_LORE, game.getParticipants().size(), arena.getMinPlayers()),
                    run(command + "start", back));
            menu.button(icon(Material.YELLOW_DYE), I.i18n(LangText.GUI_CONTROL_FORCE_START),
                    I.itemLines(LangText.GUI_CONTROL_FORCE_START_LORE), run(command + "start --force", back));
        }
        // Deathmatch appears only for a running RoundGame.
        if (state == GameState.RUNNING && game instanceof RoundGame) {
            menu.button(icon(Material.NETHERITE_SWORD), I.i18n(LangText.GUI_CONTROL_DEATHMATCH),
                    I.itemLines(LangText.GUI_CONTROL_DEATHMATCH_LORE), run(command + "deathmatch", back));
        }
        // A Varo game offers backup and the backup list in every state except LOBBY.
        if (game instanceof VaroGame && state != GameState.LOBBY) {
            menu.button(icon(Material.CHEST), I.i18n(LangText.GUI_CONTROL_BACKUP),
                    I.itemLines(LangText.GUI_CONTROL_BACKUP_LORE), clicker -> Menus.run(clicker, command + "backup"));
            menu.button(icon(Material.ENDER_CHEST), I.i18n(LangText.GUI_CONTROL_BACKUPS),
                    I.itemLines(LangText.GUI_CONTROL_BACKUPS_LORE), clicker -> Menus.run(clicker, command + "backups"));
        }
        // The players button shows alive participants against all participants.
        menu.button(icon(Material.PLAYER_HEAD), I.i18n(LangText.GUI_CONTROL_PLAYERS),
                I.itemLines(LangText.GUI_CONTROL_PLAYERS_LORE, game.getAlive().size(), game.getParticipants().size()),
                clicker -> openPlayers(clicker, arena));
        // Teams only matter with more than one player per team.
        if (arena.getTeamSize() > 1) {
            menu.button(icon(Material.WHITE_BANNER), I.i18n(LangText.GUI_CONTROL_TEAMS),
                    I.itemLines(LangText.GUI_CONTROL_TEAMS_LORE), clicker -> Menus.run(clicker, command + "teams"));
        }
        // The watch button appears only if the game is spectatable and mayWatch allows it at the
        // moment this page is built.
        if (game.isSpectatable() && mayWatch(plugin().getUser(player), game)) {
            menu.button(icon(Material.ENDER_EYE), I.i18n(LangText.GUI_CONTROL_WATCH),
                    I.itemLines(LangText.GUI_CONTROL_WATCH_LORE), clicker -> watch(clicker, game));
        }
        // Stop is offered in every state; Varo games get their own lore text.
        menu.button(icon(Material.BARRIER), I.i18n(LangText.GUI_CONTROL_STOP),
                I.itemLines(game instanceof VaroGame ? LangText.GUI_CONTROL_STOP_VARO_LORE : LangText.GUI_CONTROL_STOP_LORE),
                run(command + "stop", back));
        back(menu, AdminMenus::openGames);
        menu.show(player);
    }

    /** May this admin jump into this game as an observer? */
    private static boolean mayWatch(GamePlayer gamePlayer, Game game) {
        // Not in a game: may watch. In this same game: may not. In another game: only as a
        // spectator, or while that game is in LOBBY or ENDED.
        Game current = gamePlayer.getGame();
        if (current == null) {
            return true;
        }
        return current != game
                && (gamePlayer.isSpectator()
                || current.getState() == GameState.LOBBY
                || current.getState() == GameState.ENDED);
    }

    /**
     * Jumps into the game as an observer: leaves the admin's current game,
     * then runs {@code /sg spectate}.
     */
    private static void watch(Player player, Game game) {
        GamePlayer user = plugin().getUser(player);
        // Checked again on click because the game or the admin's own game may have changed since
        // the page was built.
        if (!mayWatch(user, game) || !game.isSpectatable()) {
            return;
        }
        Game current = user.getGame();
        if (current != null) {
            // Leaving comes before spectating, with the KICKED reason.
            current.leave(user, Game.LeaveReason.KICKED);
        }
        // Spectating is addressed by arena name, and no page is reopened afterwards.
        Menus.run(player, "sg spectate " + game.getArena().getName());
    }

    /**
     * A game's participants at a glance: alive first, with revive and strike
     * actions while the game runs.
     */
    public static void openPlayers(Player player, Arena arena) {
        Game game = plugin().getGameManager().getGame(arena);
        if (game == null) {
            openGames(player);
            return;
        }
        Consumer<Player> back = clicker -> openPlayers(clicker, arena);
        // Revive and strike actions below are offered only while the game is RUNNING.
        boolean running = game.getState() == GameState.RUNNING;

        Menu menu = new Menu(I.i18n(LangText.GUI_CONTROL_PLAYERS_TITLE, arena.getName()));
        // Sorting by !isAlive puts false, the alive ones, first; then names compare
        // case-insensitively, so alice, Carl and a dead Bob come out as alice, Carl, Bob.
        List<Participant> players = game.getParticipants().stream()
                .sorted(Comparator.comparing((Participant o) -> !o.isAlive())
                        .thenComparing(Participant::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        for (Participant participant : players) {
            String name = participant.getName();
            List<Component> lore = new ArrayList<>();
            lore.add(I.i18n(participant.isAlive() ? LangText.GUI_CONTROL_ALIVE : LangText.GUI_CONTROL_OUT));
            // The team line is shown only when a team exists and teams hold more than one player.
            GameTeam team = game.getTeam(participant.getUuid());
            if (team != null && arena.getTeamSize() > 1) {
                lore.add(I.i18n(LangText.SCOREBOARD_TEAM, team.getDisplayName()));
            }
            lore.add(I.i18n(LangText.SCOREBOARD_KILLS, participant.getKills()));
            Consumer<Player> action;
            // Dead participants in a running game get revive first, even in Varo; only alive
            // participants in a running Varo game get the strike hint.
            if (!participant.isAlive() && running) {
                lore.add(I.i18n(LangText.GUI_CONTROL_REVIVE));
                action = run("sg game " + arena.getName() + " revive " + name, back);
            } else if (game instanceof VaroGame && running) {
                lore.add(I.i18n(LangText.SCOREBOARD_STRIKES, participant.getStrikes().size()));
                lore.add(I.i18n(LangText.GUI_CONTROL_STRIKE));
                // The strike action sends the admin a hint message with the arena and player name
                // instead of running a command.
                action = clicker -> clicker.sendMessage(I.prefixed(clicker,
                        LangText.STRIKE_HINT, arena.getName(), name));
            } else {
                // In every other case the button does nothing on click.
                action = clicker -> {
                };
            }
            menu.button(Menus.head(participant.getPlayer()),
                    Component.text(name, participant.isAlive() ? NamedTextColor.GREEN : NamedTextColor.RED),
                    lore, action);
        }
        // Back returns to this game's control page.
        back(menu, clicker -> openGame(clicker, arena));
        menu.show(player);
    }

    // endregion
}
