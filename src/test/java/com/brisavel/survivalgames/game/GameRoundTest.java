/*
 * Plays survival-games rounds at the console of the running test server and checks what players
 * see and what the game holds. The arena helper builds a world and an arena with three spawns,
 * applies extra command lines, creates the game and waits for the file jobs to finish. The game
 * helper looks up the arena's current game through the plugin's managers. The tests cover a round
 * fought to a winner with ratings, admin start, deathmatch, revive and stop, joining, spectating
 * and leaving with inventories restored, a leftover backup, lobby items, the timed phases and map
 * voting.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.FileJobs;

import standin.StandInPlayer;

/**
 * Jobs 5, 11, 12 and 13: game admin, join/spectate/leave, a survival-games round, map voting.
 */
class GameRoundTest extends ServerTest {

    /** Makes a world, the arena from it with three spawns set by the op Alice, then the lines, then its game. */
    private void arena(String name, String... lines) {
        // Alice is joined only once, so a test that calls this helper for a second arena does not
        // join her again.
        if (server.getPlayerExact("Alice") == null) type("join Alice op");
        String spawn = "Alice /sg arena " + name + " spawn add";
        // The same spawn command is typed three times, at three positions, so the arena gets three
        // spawns.
        type("world sg:" + name, "sg arena create " + name, "Alice /sg arena " + name + " edit", spawn,
                "Alice move 6 64 0", spawn, "Alice move 0 64 6", spawn, "Alice /sg arena save");
        type(lines);
        type("sg game " + name + " create");
        // Creating the game queues file work; awaitAll blocks until that work is done, with 10000
        // as the limit, before the game is used.
        FileJobs.awaitAll(10000);
        type("wait 0.1");
    }

    private Game game(String arena) {
        SurvivalGames plugin = (SurvivalGames) server.getPlugin();
        // Returns null once the arena has no game, as the stop test below relies on.
        return plugin.getGameManager().getGame(plugin.getArenaManager().get(arena));
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    @Test
    void roundPlaysToAWinner() {
        arena("arena1");
        // wait 11 outlasts the start countdown, and the chest is placed only after the start, so
        // opening it lets the game fill it.
        type("join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 start", "wait 11",
                "setblock " + game("arena1").getWorld().getName() + " 3 64 3 CHEST", "Alice use 3 64 3");
        assertFalse(((InventoryHolder) game("arena1").getWorld().getBlockAt(3, 64, 3).getState()).getInventory().isEmpty());
        type("Alice close", "Alice give DIAMOND_SWORD", "Alice hit Bob");
        // Health stays 20 because the round opens with 30 seconds of protection; the wait 31 below
        // outlasts it before the killing hits.
        assertEquals(20, player("Bob").getHealth());
        type("wait 31", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob", "wait 1");
        assertSeen("Bob", "Bob was killed by Alice.");
        assertSeen("Bob", "Alice won the game in arena1!");
        // Alice's 1016 (+16) and Bob's 984 (-16) mean both stood at 1000 before, and one win moved
        // 16 points each way.
        assertSeen("Alice", "Your rating is now 1016 (+16).");
        assertSeen("Bob", "Your rating is now 984 (-16).");
        assertTrue(game("arena1").getWorld().getEntities().stream().anyMatch(Firework.class::isInstance));
        assertEquals(GameState.ENDED, game("arena1").getState());
        assertNoErrors();
    }

    @Test
    void adminStartsDeathmatchRevivesAndStops() {
        arena("arena1");
        type("join Bob", "join Carol", "Alice /sg join arena1", "sg game arena1 start");
        // Only Alice has joined, and two players are needed.
        assertSeen("CONSOLE", "The game cannot start. Not enough players (1/2).");
        type("Bob /sg join arena1", "Carol /sg join arena1", "sg game arena1 start", "wait 11", "sg game arena1 deathmatch");
        assertSeen("Bob", "The deathmatch has started! The border is 50 blocks.");
        assertEquals(50, game("arena1").getWorld().getWorldBorder().getSize());
        // 100 damage eliminates Bob, and wait 1 lets the death be handled before the revive;
        // reviving Alice is refused because she is still alive.
        type("Bob damage 100", "wait 1", "sg game arena1 revive Bob", "sg game arena1 revive Alice");
        assertSeen("Alice", "Bob was revived!");
        assertSeen("CONSOLE", "Alice is not eliminated.");
        assertTrue(game("arena1").findParticipant("Bob").isAlive());
        type("sg game arena1 stop");
        assertSeen("CONSOLE", "The game in arena1 was stopped.");
        // Stopping removes the game, so the lookup finds none.
        assertNull(game("arena1"));
        type("sg game arena1 create");
        FileJobs.awaitAll(10000);
        // The first create remakes the game once its file work is done; the second is refused
        // because the arena already has one.
        type("wait 0.1", "sg game arena1 create");
        assertEquals(GameState.LOBBY, game("arena1").getState());
        assertSeen("CONSOLE", "The arena arena1 already has a game.");
        assertNoErrors();
    }

    @Test
    void joinSpectateAndLeave() {
        arena("arena1");
        type("join Bob", "join Dave", "Dave give DIAMOND 2", "Alice /sg join arena1", "Bob /sg join arena1");
        // Slot 8 holds the bed, the lobby item that lobbyItemsAndJoinRules uses to leave.
        assertEquals(Material.RED_BED, player("Bob").getInventory().getItem(8).getType());
        type("Dave /sg spectate arena1");
        // A game still in its lobby cannot be spectated; after the start below it can.
        assertSeen("Dave", "This game cannot be spectated.");
        type("sg game arena1 start", "wait 11", "Dave /sg spectate arena1");
        assertSeen("Dave", "You are now spectating.");
        assertEquals(GameMode.SPECTATOR, player("Dave").getGameMode());
        assertTrue(player("Dave").getInventory().isEmpty());
        type("Dave /sg leave");
        assertSeen("Dave", "You left arena1.");
        // Dave's two diamonds come back on leaving, so the inventory cleared for spectating was
        // saved and restored.
        assertEquals(2, player("Dave").getInventory().getItem(0).getAmount());
        assertNoErrors();
    }

    @Test
    void backupLeftByAStopIsRestoredOnJoin() throws Exception {
        arena("arena1");
        type("join Bob", "Bob give DIAMOND 2", "Bob /sg join arena1");
        java.nio.file.Path backup = dir.resolve("plugins/SurvivalGames/players/" + player("Bob").getUniqueId() + ".yml");
        // The backup is copied while Bob is in the game so that it can be written back after the
        // leave below.
        byte[] stored = java.nio.file.Files.readAllBytes(backup);
        // As after a crash in a game: the player comes back cleaned, with the backup still on disk.
        type("Bob /sg leave", "Bob hold 0", "Bob drop", "Bob drop", "quit Bob");
        java.nio.file.Files.write(backup, stored);
        type("join Bob");
        assertEquals(2, player("Bob").getInventory().getItem(0).getAmount());
        // The backup file is deleted once it has been restored.
        assertFalse(java.nio.file.Files.exists(backup));
    }

    @Test
    void lobbyItemsAndJoinRules() {
        // With at most two players the third join is refused.
        arena("arena1", "sg arena arena1 players 2 2");
        type("join Bob", "join Carol", "Carol give DIAMOND", "Alice /sg join arena1", "Bob /sg join arena1",
                "Carol /sg join arena1");
        assertSeen("Carol", "The game is full.");
        // Using the bed makes Bob leave, and the countdown stops because one player is below the
        // two needed.
        type("Bob hold 8", "Bob use");
        assertSeen("Alice", "Bob left the game. (1/2)");
        assertSeen("Alice", "The countdown was cancelled: 1 of 2 players needed.");
        type("Carol /sg join arena1");
        assertEquals(Material.RED_BED, player("Carol").getInventory().getItem(8).getType());
        type("Carol /sg leave");
        assertEquals(Material.DIAMOND, player("Carol").getInventory().getItem(0).getType());
        ((StandInPlayer) player("Bob")).permissions().add("sg.start");
        type("Bob /sg join arena1", "Bob hold 6", "Bob use");
        assertSeen("Alice", "The game was started by Bob.");
        // A player joining after the start is made a spectator.
        type("wait 11", "Carol /sg join arena1");
        assertSeen("Carol", "You are now spectating.");
        assertNoErrors();
    }

    @Test
    void roundPhasesFollowTheSettings() {
        arena("arena1");
        // The settings shorten every phase so the waits below reach them: reveal, shrink and
        // refill at one minute, deathmatch at two minutes with a 5 second warning.
        type("sg settings sg reveal.minutes 1", "sg settings sg world-border.shrink-after 1",
                "sg settings sg refill-minutes 1", "sg settings sg deathmatch.minutes 2", "sg settings sg deathmatch.warning 5",
                "join Bob", "join Carol", "Alice /sg join arena1", "Bob /sg join arena1", "Carol /sg join arena1",
                "sg game arena1 start", "wait 3.5", "Carol move 10 64 10");
        assertSeen("Carol", "Stay on your platform until the game starts! Warning 1/1");
        type("wait 2.5", "Carol move 10 64 10");
        assertSeen("Alice", "Carol left their platform too early and exploded!");
        type("wait 5");
        assertSeen("Bob", "The game has started! You are protected for 30 seconds.");
        // Before it shrinks the border is 300 blocks.
        assertEquals(300, game("arena1").getWorld().getWorldBorder().getSize());
        // One minute in, the refill, the shrink and the reveal all fall due, since each was set to
        // one minute.
        type("wait 60");
        assertSeen("Bob", "The chests have been refilled!");
        assertSeen("Bob", "The border is shrinking to 50 blocks over 5 minutes!");
        assertSeen("Bob", "The positions of all players are revealed!");
        type("wait 60");
        // The deathmatch warning comes 5 seconds ahead, and wait 6 covers the rest.
        assertSeen("Bob", "The deathmatch starts in 5 seconds!");
        type("wait 6");
        assertSeen("Bob", "The deathmatch has started!");
        type("sg game arena1 deathmatch");
        // Once the deathmatch has begun, a second deathmatch command is refused with this message.
        assertSeen("CONSOLE", "The game is not running.");
        assertNoErrors();
    }

    @Test
    void votedMapHostsTheRound() {
        // arena2 is made first so that it is there as a vote option while arena1's lobby runs.
        arena("arena2");
        arena("arena1");
        // Bob votes for arena2 by clicking slot 5 in the vote menu and Carol votes by name, so
        // arena2 gets 2 votes during the 15 second lobby countdown.
        type("sg settings sg lobby-countdown 15", "join Bob", "join Carol", "Alice /sg join arena1", "Bob /sg join arena1",
                "Carol /sg join arena1", "Bob /sg vote", "Bob click 5", "wait 0.1", "Carol /sg vote arena2", "wait 6");
        assertSeen("Bob", "You voted for arena2.");
        assertSeen("Carol", "arena2 won the vote with 2 votes.");
        // The winning map hosts the round: Carol is moved into arena2's game.
        assertTrue(game("arena2").isMember(player("Carol")));
        type("Carol /sg vote");
        assertSeen("Carol", "There is no map vote right now.");
        assertNoErrors();
    }
}
