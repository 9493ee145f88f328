/*
 * Builds the plugin's inventory menus and opens them for a player; the class holds no state, and
 * every method creates a fresh Menu, adds buttons with click callbacks, and ends with show. The
 * callbacks either open another menu in this class, call into a game or module directly, or pass a
 * command string to run. Back buttons form a chain: the game list and stats lead back to the main
 * menu, the leaderboard leads back to stats, and sponsor offers lead back to the target list.
 * Stats and leaderboard data arrive through StatsManager.then, so those menus are built inside a
 * callback that first checks the player is still online.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.integrations.BedrockForms;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.modules.Kits;
import com.brisavel.survivalgames.modules.Sponsor;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.network.ServerStatus;
import com.brisavel.survivalgames.stats.PlayerStats;
import com.brisavel.survivalgames.stats.Stat;
import com.brisavel.survivalgames.stats.StatsManager;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Inventory-Menüs fürs Spiel: Hauptmenü, Spielauswahl, Statistiken, Bestenlisten,
 * Teams, Kits, Mapwahl, Sponsoring und Zuschauen.
 */
public final class Menus {

    private Menus() {
    }

    // === Hauptmenü ===========================================================

    /** Öffnet das Hauptmenü mit allem, was diesem Spieler oben steht. */
    public static void openMain(Player player) {
        SurvivalGames plugin = SurvivalGames.getInstance();
        Menu menu = new Menu(I.i18n(LangText.GUI_MAIN));

        // The first button depends on whether the player is free. A player with no game and no
        // replay playback gets Play, which opens the game list. Anyone else gets Leave, which runs
        // "sg leave".
        if (plugin.getUser(player).getGame() == null && plugin.getReplays().getPlayback(player) == null) {
            menu.button(ItemStack.of(Material.IRON_SWORD), I.i18n(LangText.GUI_MAIN_PLAY),
                I.itemLines(LangText.GUI_MAIN_PLAY_LORE), Menus::openGames);
        } else {
            menu.button(ItemStack.of(Material.RED_BED), I.i18n(LangText.GUI_MAIN_LEAVE),
                List.of(), player2 -> run(player2, "sg leave"));
        }

        // The statistics and leaderboard buttons share one switch, since both need the stats
        // module. The leaderboard always opens on WINS.
        if (plugin.getStats().isEnabled()) {
            menu.button(ItemStack.of(Material.PAPER), I.i18n(LangText.GUI_MAIN_STATS),
                I.itemLines(LangText.GUI_MAIN_STATS_LORE), Menus::openStats);
            menu.button(ItemStack.of(Material.GOLD_INGOT), I.i18n(LangText.GUI_MAIN_TOP),
                I.itemLines(LangText.GUI_MAIN_TOP_LORE), player2 -> openTop(player2, Stat.WINS));
        }
        if (plugin.getAchievements().isEnabled()) {
            menu.button(ItemStack.of(Material.NETHER_STAR), I.i18n(LangText.GUI_MAIN_ACHIEVEMENTS),
                I.itemLines(LangText.GUI_MAIN_ACHIEVEMENTS_LORE), player2 -> run(player2, "sg achievements"));
        }
        if (plugin.getCosmetics().isEnabled()) {
            menu.button(ItemStack.of(Material.BLAZE_POWDER), I.i18n(LangText.GUI_MAIN_COSMETICS),
                I.itemLines(LangText.GUI_MAIN_COSMETICS_LORE), plugin.getCosmetics()::openMenu);
        }
        // Replays need both the module enabled and the sg.replay permission; the other optional
        // buttons only check their module.
        if (plugin.getReplays().isEnabled() && player.hasPermission("sg.replay")) {
            menu.button(ItemStack.of(Material.CLOCK), I.i18n(LangText.GUI_MAIN_REPLAYS),
                I.itemLines(LangText.GUI_MAIN_REPLAYS_LORE), player2 -> run(player2, "sg replay"));
        }
        // The help lore takes the plugin version as its argument, so the placeholder in that
        // language text must accept one value.
        menu.button(ItemStack.of(Material.BOOK), I.i18n(LangText.GUI_MAIN_HELP),
            I.itemLines(LangText.GUI_MAIN_HELP_LORE, plugin.getPluginMeta().getVersion()),
            player2 -> run(player2, "sg help"));
        if (player.hasPermission("sg.admin")) {
            menu.button(ItemStack.of(Material.COMMAND_BLOCK), I.i18n(LangText.GUI_MAIN_ADMIN),
                I.itemLines(LangText.GUI_MAIN_ADMIN_LORE), AdminMenus::open);
        }

        // Show comes last so the menu opens with every button added above.
        menu.show(player);
    }

    /** Führt einen Befehl über den Command-Manager für den Spieler aus. */
    static void run(Player player, String command) {
        // Menu actions such as join, leave, spectate and stats go through this, so a click takes
        // the same command handling as the typed command.
        SurvivalGames.getInstance().getCommandManager().run(player, command);
    }

    // === Games / Spiel wählen ================================================

    /**
     * Öffnet die Spielauswahl: im Hub die Spiele aller Server, sonst die Spiele
     * dieses Servers – in der Lobby ein Klick zum Beitreten, sonst zum Zuschauen.
     */
    public static void openGames(Player player) {
        SurvivalGames plugin = SurvivalGames.getInstance();
        Menu menu = new Menu(I.i18n(LangText.GUI_GAMES));

        // In lobby mode the list comes from the network: one entry per known server, built from
        // that server's last reported status instead of a local Game.
        if (plugin.getNetworkManager().isLobby()) {
            // Hub: die Spiele aller Spiel-Server auf einen Blick.
            for (NetworkManager.Server server : plugin.getNetworkManager().getServers()) {
                ServerStatus status = plugin.getNetworkManager().getStatus(server.name());
                // GameType.parse can return null for an unknown type string; the first lore line
                // then falls back to the status's arena text.
                GameType type = GameType.parse(status.type());
                List<Component> lore = gameLore(type != null
                    ? I.i18n(type.getDisplayName())
                    : Component.text(status.arena()), SignManager.stateText(status), status.players(), status.maxPlayers());
                // Only joinable or running servers get a join or watch hint line, and joinable
                // wins when both hold. Other servers show just the base lore.
                if (status.isJoinable() || status.isRunning()) {
                    lore.add(I.i18n(status.isJoinable() ? LangText.GUI_GAME_JOIN : LangText.GUI_GAME_WATCH));
                }
                // The icon colour follows the same order: lime if joinable, else orange if
                // running, else gray. The click sends "sg join <server>" in every case.
                menu.button(ItemStack.of(status.isJoinable() ? Material.LIME_CONCRETE
                        : status.isRunning() ? Material.ORANGE_CONCRETE : Material.GRAY_CONCRETE),
                    Component.text(server.name(), NamedTextColor.YELLOW), lore,
                    player2 -> run(player2, "sg join " + server.name()));
            }
        } else {
            // Einzelspiel: die Spiele des Servers – ein Klick tritt bei bzw.
            // schaut ein bereits laufendes.
            for (Game game : plugin.getGameManager().getGames()) {
                // Wrapping the local game in a ServerStatus lets stateText and the player counts
                // use the same helpers as the network branch.
                ServerStatus status = ServerStatus.of(game);
                List<Component> lore = gameLore(I.i18n(game.getType().getDisplayName()),
                    SignManager.stateText(status), status.players(), status.maxPlayers());
                // Only LOBBY counts as joinable, so STARTING, RUNNING and ENDED games all get the
                // watch hint and a "sg spectate <arena>" click. A game in STARTING therefore shows
                // an orange icon and spectates.
                boolean joinable = game.getState() == GameState.LOBBY;
                lore.add(I.i18n(joinable ? LangText.GUI_GAME_JOIN : LangText.GUI_GAME_WATCH));
                // The command uses the arena's internal name, while the button title shows its
                // display name.
                String arena = game.getArena().getName();
                menu.button(ItemStack.of(gameIcon(game.getState())), game.getArena().getDisplayName(), lore,
                    player2 -> run(player2, (joinable ? "sg join " : "sg spectate ") + arena));
            }
        }

        // With no servers or games there is nothing to pick, so the player gets a message and no
        // menu opens. This check runs before the back button is added.
        if (menu.getButtons().isEmpty()) {
            player.sendMessage(I.prefixed(player, LangText.NO_GAMES));
            return;
        }
        menu.back(Menus::openMain);
        menu.show(player);
    }

    /** Zeilen für einen Spiel-Eintrag im Arena-Menü: Typ, Zustand, Spieler, Leerzeile. */
    static List<Component> gameLore(Component type, Component state, int players, int maxPlayers) {
        // A mutable list is returned because callers append a join or watch line after the
        // trailing blank line.
        List<Component> lore = new ArrayList<>();
        // colorIfAbsent keeps any colour the type text already has and only fills in gray.
        lore.add(type.colorIfAbsent(NamedTextColor.GRAY));
        lore.add(I.i18n(LangText.GUI_GAME_STATE, state));
        lore.add(I.i18n(LangText.GUI_GAME_PLAYERS, players, maxPlayers));
        lore.add(Component.empty());
        return lore;
    }

    /** Farbiges Icon für den Spiel-Zustand. */
    static Material gameIcon(GameState state) {
        // The switch expression must cover every GameState, so a new state will not compile until
        // it gets an icon here.
        return switch (state) {
            case LOBBY -> Material.LIME_CONCRETE;
            case STARTING, RUNNING -> Material.ORANGE_CONCRETE;
            case ENDED -> Material.GRAY_CONCRETE;
        };
    }

    // === Teams ===============================================================

    /** Alle Teams als Wolle – ein Klick tritt bei; in der Ecke Verlassen bzw. Anlegen. */
    public static void openTeams(Player player, Game game) {
        Menu menu = new Menu(I.i18n(LangText.GUI_TEAMS));
        // Each team's lore shows its current member count against the arena's team size, for
        // example "2/4".
        int limit = game.getArena().getTeamSize();

        for (GameTeam team : game.getTeams().getTeams()) {
            List<Component> lore = new ArrayList<>();
            lore.add(I.i18n(LangText.GUI_TEAM_MEMBERS, team.getMembers().size(), limit));
            for (UUID uuid : team.getMembers()) {
                lore.add(I.i18n(LangText.GUI_TEAM_MEMBER, game.getName(uuid)));
            }
            // The join hint appears only for a team the player is not in and that still has room.
            // The button is clickable either way, because the click always goes to
            // game.chooseTeam.
            if (!team.isMember(player.getUniqueId()) && game.hasRoom(team)) {
                lore.add(Component.empty());
                lore.add(I.i18n(LangText.GUI_TEAM_CLICK_TO_JOIN));
            }
            menu.button(ItemStack.of(team.getWool()), team.getDisplayName(), lore,
                player2 -> game.chooseTeam(player2, team));
        }

        // The corner button depends on the player's team. A player already in a team gets Leave; a
        // player without one gets Create.
        if (game.getTeam(player.getUniqueId()) != null) {
            menu.corner(ItemStack.of(Material.BARRIER), I.i18n(LangText.GUI_TEAM_LEAVE),
                List.of(), game::quitTeam);
        } else {
            menu.corner(ItemStack.of(Material.WRITABLE_BOOK), I.i18n(LangText.GUI_TEAM_CREATE),
                I.itemLines(LangText.GUI_TEAM_CREATE_LORE), player2 -> createTeam(player2, game));
        }
        menu.show(player);
    }

    /** Frage-Formular fürs Anlegen: Name tippen, Farbe wählen – ohne Formular ein Hinweis. */
    private static void createTeam(Player player, Game game) {
        // Choice index 0 is the automatic colour, and index n maps to Teams.COLORS.get(n - 1). For
        // example, choice 0 passes a null colour and choice 3 passes the third colour in the list.
        List<Component> colors = new ArrayList<>();
        colors.add(I.i18n(LangText.GUI_TEAM_COLOR_AUTO));
        for (NamedTextColor color : Teams.COLORS) {
            // Each colour is labelled with its key from Adventure's NamedTextColor.NAMES, such as
            // "dark_red", drawn in that colour.
            colors.add(Component.text(NamedTextColor.NAMES.keyOrThrow(color), color));
        }
        var question = new BedrockForms.Question(I.i18n(LangText.GUI_TEAM_CREATE),
            I.i18n(LangText.GUI_TEAM_NAME), I.i18n(LangText.GUI_TEAM_COLOR), colors,
            (player2, answer) -> game.createTeam(player2, answer.text(),
                answer.choice() <= 0 ? null : Teams.COLORS.get(answer.choice() - 1)));
        // ask returns false when no form could be shown to this player; they then get a text hint
        // for creating a team another way.
        if (!SurvivalGames.getInstance().getBedrockForms().ask(player, question)) {
            player.sendMessage(I.prefixed(player, LangText.TEAM_CREATE_HINT));
        }
    }

    // === Kits ================================================================

    /** Alle Kits als Items: gewählt / gesperrt / ein Klick nimmt. */
    public static void openKits(Player player, Game game) {
        Kits kits = SurvivalGames.getInstance().getKits();
        // When kits are not in use for this game, no menu opens and only a message is sent.
        if (!kits.isUsed(game)) {
            player.sendMessage(I.prefixed(player, LangText.KIT_NOT_NOW));
            return;
        }
        Participant participant = game.getParticipant(player.getUniqueId());
        // A player who is not a participant has a null chosen kit. equalsIgnoreCase(null) is
        // false, so no kit is marked as chosen.
        String chosen = participant == null ? null : participant.getKit();

        Menu menu = new Menu(I.i18n(LangText.GUI_KITS));
        for (Kits.Kit kit : kits.getKits()) {
            List<Component> lore = new ArrayList<>();
            // The checks run in order, so a kit the player has chosen shows as chosen even if
            // mayUse would now refuse it.
            if (kit.name().equalsIgnoreCase(chosen)) {
                lore.add(I.i18n(LangText.GUI_KIT_CHOSEN));
            } else if (!kit.mayUse(player)) {
                lore.add(I.i18n(LangText.GUI_KIT_LOCKED));
            } else {
                lore.add(I.i18n(LangText.GUI_KIT_CLICK));
            }
            // Only non-null slots of the kit's item array are counted. An array of 36 slots with 5
            // items shows 5.
            long items = Arrays.stream(kit.items()).filter(Objects::nonNull).count();
            lore.add(I.i18n(LangText.GUI_KIT_ITEMS, items));
            // The chosen, locked and click lines are only hints; every button calls kits.choose,
            // and the corner button calls it with null to clear the kit.
            menu.button(kit.icon(), Component.text(kit.name(), NamedTextColor.YELLOW), lore,
                player2 -> kits.choose(player2, game, kit));
        }
        // Kit abwählen.
        menu.corner(ItemStack.of(Material.BARRIER), I.i18n(LangText.GUI_KIT_NONE),
            List.of(), player2 -> kits.choose(player2, game, null));
        menu.show(player);
    }

    // === Mapwahl =============================================================

    /** Mapwahl als Menü: alle Optionen, der Eigene markiert, ein Klick wählt um. */
    public static void openVoting(Player player, SurvivalGame game) {
        // A game without map voting gets a message and no menu.
        MapVoting voting = game.getMapVoting();
        if (voting == null) {
            player.sendMessage(I.prefixed(player, LangText.MAP_VOTE_NONE));
            return;
        }
        // own is the arena name this player voted for, or null. A null never matches, so no option
        // is marked.
        String own = voting.getVote(player.getUniqueId());
        Menu menu = new Menu(I.i18n(LangText.GUI_VOTE));
        for (Arena arena : voting.getOptions()) {
            boolean chosen = arena.getName().equalsIgnoreCase(own);
            List<Component> lore = new ArrayList<>();
            lore.add(I.i18n(LangText.GUI_VOTE_VOTES, voting.getVotes(arena)));
            lore.add(I.i18n(LangText.GUI_VOTE_PLAYERS, arena.getMinPlayers(), arena.getMaxPlayers()));
            lore.add(Component.empty());
            lore.add(I.i18n(chosen ? LangText.GUI_VOTE_CHOSEN : LangText.GUI_VOTE_CLICK));
            // A filled map marks the player's current vote; each option also lists its votes and
            // the arena's minimum and maximum players.
            ItemStack item = ItemStack.of(chosen ? Material.FILLED_MAP : Material.MAP);
            menu.button(item, arena.getDisplayName(), lore,
                player2 -> game.voteMap(player2, arena));
        }
        menu.show(player);
    }

    // === Sponsoring ==========================================================

    /** Alle noch Lebenden – Klick führt in deren Angebots-Menü. */
    public static void openSponsor(Player player, Game game) {
        Sponsor sponsor = SurvivalGames.getInstance().getSponsor();
        // getDenial returns the reason the player may not sponsor right now, or null if they may.
        // Any reason is sent as a message and the menu stays closed.
        LangText denial = sponsor.getDenial(player, game);
        if (denial != null) {
            player.sendMessage(I.prefixed(player, denial));
            return;
        }
        Menu menu = new Menu(I.i18n(LangText.GUI_SPONSOR));
        // Only alive participants who are currently online are listed, since the button shows
        // their live player head and name.
        for (Participant target : game.getAlive()) {
            Player online = target.getPlayer();
            if (online == null || !online.isOnline()) {
                continue;
            }
            menu.button(head(online), Component.text(online.getName()),
                List.of(I.i18n(LangText.GUI_SPONSOR_CLICK)),
                player2 -> openSponsorItems(player2, game, target));
        }
        menu.show(player);
    }

    /** Die Angebote für einen Spieler mit Preis – ein Klick sendet. */
    public static void openSponsorItems(Player player, Game game, Participant target) {
        Sponsor sponsor = SurvivalGames.getInstance().getSponsor();
        Menu menu = new Menu(I.i18n(LangText.GUI_SPONSOR_ITEMS, target.getName()));
        for (Sponsor.Offer offer : sponsor.getOffers()) {
            // Positive prices are formatted through the economy support; a price of 0 or less is
            // shown as free.
            Component price = offer.price() > 0
                ? Component.text(SurvivalGames.getInstance().getEconomySupport().format(offer.price()))
                : I.i18n(LangText.GUI_SPONSOR_FREE);
            List<Component> lore = List.of(I.i18n(LangText.GUI_SPONSOR_PRICE, price),
                I.i18n(LangText.GUI_SPONSOR_SEND));
            menu.button(offer.item(), Items.name(offer.item()), lore,
                player2 -> sponsor.send(player2, game, target, offer));
        }
        // Going back rebuilds the target list, so anyone who died or left since then drops out of
        // it.
        menu.back(player2 -> openSponsor(player2, game));
        menu.show(player);
    }

    /** Kopf mit dem Spielerprofil – ohne Spieler ein einfacher Kopf. */
    static ItemStack head(@Nullable Player player) {
        ItemStack item = ItemStack.of(Material.PLAYER_HEAD);
        // The pattern match skips the profile for a null player and casts the meta in the same
        // step. setItemMeta is needed because Bukkit's getItemMeta hands back a copy. openTop
        // passes null for offline players, who get a plain head.
        if (player != null && item.getItemMeta() instanceof SkullMeta meta) {
            meta.setPlayerProfile(player.getPlayerProfile());
            item.setItemMeta(meta);
        }
        return item;
    }

    // === Zuschauen ===========================================================

    /** Alle Lebenden als Kopfliste – ein Klick teleportiert den Zuschauer zum Spieler. */
    public static void openSpectate(Player player, Game game) {
        Menu menu = new Menu(I.i18n(LangText.GUI_SPECTATE));
        for (Participant target : game.getAlive()) {
            Player online = target.getPlayer();
            if (online == null || !online.isOnline()) {
                continue;
            }
            ItemStack head = head(online);
            GameTeam team = game.getTeam(online.getUniqueId());
            List<Component> lore = new ArrayList<>();
            // The team name is shown only when teams hold more than one player, so solo games show
            // just the click hint.
            if (team != null && game.getArena().getTeamSize() > 1) {
                lore.add(team.getDisplayName());
            }
            lore.add(I.i18n(LangText.GUI_SPECTATE_CLICK));
            // The menu can be stale by the time of the click, so everything is checked again
            // first. The clicker must still be a spectator of this same game, and the target must
            // be online, still a participant and alive; otherwise the click does nothing.
            menu.button(head, Component.text(online.getName()), lore, player2 -> {
                GamePlayer user = SurvivalGames.getInstance().getUser(player2);
                Participant stillHere = game.getParticipant(online.getUniqueId());
                if (user.getGame() != game || !user.isSpectator() || !online.isOnline()
                        || stillHere == null || !stillHere.isAlive()) {
                    return;
                }
                player2.teleport(online);
            });
        }
        menu.show(player);
    }

    // === Statistiken =========================================================

    /** Alle Modi mit Werten und Wertungs-Rating, dazu die Summe und in der Ecke die Bestenliste der Siege. */
    public static void openStats(Player player) {
        StatsManager manager = SurvivalGames.getInstance().getStats();
        if (!manager.isEnabled()) {
            player.sendMessage(I.prefixed(player, LangText.STATS_DISABLED));
            return;
        }
        UUID uuid = player.getUniqueId();
        // load delivers the player's stats per mode, keyed by GameType key, and then runs the
        // first callback when they are ready or the second on failure. The player may have left in
        // the meantime, hence the online check.
        manager.then(manager.load(uuid), stats -> {
            if (!player.isOnline()) {
                return;
            }
            Menu menu = new Menu(I.i18n(LangText.GUI_STATS, player.getName()));
            for (GameType type : GameType.values()) {
                // A mode with no stored data uses empty stats, so every GameType still gets a
                // button.
                PlayerStats data = stats.getOrDefault(type.getKey(), PlayerStats.empty(uuid, player.getName()));
                List<Component> lore = statsLore(data);
                // The rating line is added only for modes the manager rates.
                if (manager.isRated(type)) {
                    lore.add(I.i18n(LangText.GUI_STATS_RATING, data.get(Stat.RATING)));
                }
                // Clicking a mode button reopens the stats menu, which loads the figures again.
                menu.button(ItemStack.of(type.getIcon()), I.i18n(type.getDisplayName()), lore,
                    Menus::openStats);
            }
            // The total is built from the loaded modes only; the empty defaults created above are
            // not part of it.
            menu.button(ItemStack.of(Material.BOOK), I.i18n(LangText.STATS_TOTAL),
                statsLore(PlayerStats.total(uuid, player.getName(), stats.values())), Menus::openStats);
            menu.corner(ItemStack.of(Material.GOLD_INGOT), I.i18n(LangText.GUI_MAIN_TOP),
                I.itemLines(LangText.GUI_MAIN_TOP_LORE), player2 -> openTop(player2, Stat.WINS));
            menu.back(Menus::openMain);
            menu.show(player);
        }, () -> player.sendMessage(I.prefixed(player, LangText.STATS_ERROR)));
    }

    /**
     * Copying into an ArrayList makes sure openStats can add the rating line whatever list type
     * itemLines returns.
     */
    private static List<Component> statsLore(PlayerStats data) {
        return new ArrayList<>(I.itemLines(LangText.GUI_STATS_LORE, data.games(), data.wins(),
            data.kills(), data.deaths(), data.formatKillDeathRatio()));
    }

    /** Bestenliste einer Statistik – jeder Kopf führt in die Werte des Spielers. */
    public static void openTop(Player player, Stat stat) {
        StatsManager manager = SurvivalGames.getInstance().getStats();
        if (!manager.isEnabled()) {
            player.sendMessage(I.prefixed(player, LangText.STATS_DISABLED));
            return;
        }
        // The leaderboard list arrives in ranked order, and the same online check applies before
        // building the menu.
        manager.then(manager.top(stat, null), list -> {
            if (!player.isOnline()) {
                return;
            }
            Component statName = I.i18n(stat.getDisplayName());
            Menu menu = new Menu(I.i18n(LangText.GUI_TOP, statName));
            // Ranks start at 1, so list index 0 is shown as place 1.
            for (int i = 0; i < list.size(); i++) {
                PlayerStats data = list.get(i);
                // Bukkit.getPlayer returns null for players who are not online, so they get a
                // plain head. Clicking a head runs "sg stats <name>".
                menu.button(head(Bukkit.getPlayer(data.uuid())),
                    I.i18n(LangText.GUI_TOP_ENTRY, i + 1, data.name()),
                    List.of(I.i18n(LangText.GUI_TOP_VALUE, statName, data.get(stat))),
                    player2 -> run(player2, "sg stats " + data.name()));
            }
            // The rating leaderboard is only offered when at least one mode is rated.
            boolean anyRated = Arrays.stream(GameType.values()).anyMatch(manager::isRated);
            for (Stat other : Stat.values()) {
                // Every other stat gets a button to switch the leaderboard. For example, on WINS
                // with no rated mode, every stat except WINS and RATING is listed.
                if (other != stat && (other != Stat.RATING || anyRated)) {
                    menu.button(ItemStack.of(Material.PAPER),
                        I.i18n(other.getDisplayName()).colorIfAbsent(NamedTextColor.YELLOW),
                        I.itemLines(LangText.GUI_TOP_OTHER_LORE), player2 -> openTop(player2, other));
                }
            }
            // Back leads to the stats menu, which loads the player's own figures again.
            menu.back(Menus::openStats);
            menu.show(player);
        }, () -> player.sendMessage(I.prefixed(player, LangText.STATS_ERROR)));
    }

}
