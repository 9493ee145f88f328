/*
 * Tests how games keep chat, visibility, scoreboards, blocks and teleports apart from the rest of
 * the server. teamGame creates the generated island arena with teams of 2, puts Alice and Bob in
 * team red and Carol in a team of her own, and can start the game. It returns the Game object so
 * tests can check team data against what players see. The other tests then assert on player
 * output, the Bukkit visibility and scoreboard APIs, and block types.
 */
package com.brisavel.survivalgames.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

/**
 * Jobs 45-47: chat of games, teams and spectators; who sees whom, the sidebar, tab names and UHC
 * hearts; blocks protected in games and their lobbies, build mode, and no teleports into games.
 */
class ChatAndProtectionTest extends ServerTest {

    /** Alice and Bob in team red, Carol alone, in a game of island (teams of 2); Dave outside. */
    private Game teamGame(String type, boolean start) {
        // The arena is generated, so no spawns are added by hand, and a team size of 2 lets Alice
        // and Bob share team red.
        type("sg arena create island --generate --type " + type, "sg arena island teamsize 2", "sg game island create");
        waitFor("CONSOLE", "Game created in island.");
        type("join Alice op", "join Bob", "join Carol", "join Dave", "Alice /sg join island", "Bob /sg join island",
                "Carol /sg join island", "sg game island team create red", "sg game island team add red Alice",
                "sg game island team add red Bob");
        // Without a start, the players stay in the lobby, which the protection test needs for its
        // first check.
        if (start) type("sg game island start", "wait 12");
        SurvivalGames plugin = (SurvivalGames) server.getPlugin();
        return plugin.getGameManager().getGame(plugin.getArenaManager().get("island"));
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    private static String plain(net.kyori.adventure.text.Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Test
    void gamesTeamsAndSpectatorsChatApart() {
        teamGame("survival-games", true);
        // Earlier output is cleared so the negative checks below look only at the chat typed here.
        server.clearOutput();
        // The leading "!" sends Alice's message to her team only, while her plain message goes to
        // the whole game.
        type("Alice say !hi team", "Alice say hello all", "Dave say lobby talk", "join Eve", "Eve /sg spectate island",
                "Eve say spec talk");
        assertSeen("Bob", "[Team] red Alice: hi team");
        assertFalse(server.seen("Carol").stream().anyMatch(line -> line.contains("hi team")));
        assertSeen("Carol", "red Alice: hello all");
        assertFalse(server.seen("Dave").stream().anyMatch(line -> line.contains("hello all")));
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("lobby talk")));
        assertSeen("Eve", "[Spectator] Eve: spec talk");
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("spec talk")));
        assertNoErrors();
    }

    @Test
    void playersSeeTheirGameWithSidebarAndTabNames() {
        Game game = teamGame("survival-games", true);
        type("join Eve", "Eve /sg spectate island", "wait 1", "Alice sidebar");
        assertTrue(player("Alice").canSee(player("Bob")) && player("Eve").canSee(player("Alice")));
        // Outsiders and players in the game cannot see each other, and players cannot see
        // spectators, though spectators see players.
        assertFalse(player("Dave").canSee(player("Alice")) || player("Alice").canSee(player("Dave"))
                || player("Alice").canSee(player("Eve")));
        assertSeen("server", "Arena: island");
        assertSeen("server", "Team: red");
        assertEquals("red Alice", plain(player("Alice").playerListName()));
        // Carol's tab name is her own team's display name followed by her name.
        assertEquals(plain(game.getTeam(player("Carol").getUniqueId()).getDisplayName()) + " Carol", plain(player("Carol").playerListName()));
        assertEquals(player("Dave").getScoreboard(), server.getScoreboardManager().getMainScoreboard());
        assertNotEquals(player("Alice").getScoreboard(), server.getScoreboardManager().getMainScoreboard());
        // A survival-games game has no sg_health objective, unlike the UHC game tested below.
        assertTrue(player("Alice").getScoreboard().getObjective("sg_health") == null);
        type("Alice /sg leave", "wait 1");
        assertEquals(player("Alice").getScoreboard(), server.getScoreboardManager().getMainScoreboard());
        assertTrue(player("Alice").canSee(player("Dave")));
        assertNoErrors();
    }

    @Test
    void uhcShowsHeartsInTheTabList() {
        teamGame("uhc", true);
        type("Bob damage 5", "wait 1");
        Objective hearts = player("Alice").getScoreboard().getObjective("sg_health");
        assertEquals(DisplaySlot.PLAYER_LIST, hearts.getDisplaySlot());
        // Bob took 5 damage, so his hearts score is 20 - 5 = 15, while Carol still shows 20.
        assertEquals(15, hearts.getScore("Bob").getScore());
        assertEquals(20, hearts.getScore("Carol").getScore());
        assertNoErrors();
    }

    @Test
    void blocksAreProtectedOutsideTheRulesAndBuildModeGoesAround() {
        // The game is not started, so Alice is still in the lobby, where even cobweb cannot be
        // broken.
        teamGame("survival-games", false);
        World world = player("Alice").getWorld();
        Block stone = world.getBlockAt(3, 70, 3);
        Block web = world.getBlockAt(4, 70, 3);
        stone.setType(Material.STONE);
        web.setType(Material.COBWEB);
        type("Alice break 4 70 3");
        assertEquals(Material.COBWEB, web.getType());
        type("sg game island start", "wait 12");
        // The player's world is read again after the start, and the test blocks are set again
        // there.
        world = player("Alice").getWorld();
        stone = world.getBlockAt(3, 70, 3);
        web = world.getBlockAt(4, 70, 3);
        stone.setType(Material.STONE);
        web.setType(Material.COBWEB);
        type("Alice break 3 70 3", "Alice break 4 70 3", "Alice place stone 5 70 3", "Alice place tnt 6 70 3");
        // During the game, stone cannot be broken but cobweb can, and stone cannot be placed but
        // TNT can.
        assertEquals(Material.STONE, stone.getType());
        assertEquals(Material.AIR, web.getType());
        assertEquals(Material.AIR, world.getBlockAt(5, 70, 3).getType());
        assertEquals(Material.TNT, world.getBlockAt(6, 70, 3).getType());
        // Build mode is turned on for one break and off again, so the stone breaks but the next
        // placement is still refused.
        type("Alice /sg build", "Alice break 3 70 3", "Alice /sg build", "Alice place stone 5 70 3");
        assertSeen("Alice", "Build mode on.");
        assertEquals(Material.AIR, stone.getType());
        assertEquals(Material.AIR, world.getBlockAt(5, 70, 3).getType());
        type("join Eve", "Eve /sg spectate island", "Eve break 6 70 3");
        // A spectator cannot break the TNT that a player was allowed to place.
        assertEquals(Material.TNT, world.getBlockAt(6, 70, 3).getType());
        assertNoErrors();
    }

    @Test
    void onlyMembersTeleportIntoAGame() {
        Game game = teamGame("survival-games", true);
        World world = game.getWorld();
        // teleport returns false for Dave, who is outside the game, and he stays in his world.
        assertFalse(player("Dave").teleport(world.getSpawnLocation()));
        assertNotEquals(world, player("Dave").getWorld());
        assertSeen("Dave", "You cannot teleport into a game you are not part of.");
        type("join Eve", "Eve /sg spectate island");
        assertEquals(world, player("Eve").getWorld());
        assertTrue(player("Alice").teleport(world.getSpawnLocation()));
        assertNoErrors();
    }
}
