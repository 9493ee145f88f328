/*
 * Drives duels through console lines typed into the running test server. The arenas helper builds
 * duel arenas and their games in one world and brings the players online, and each test then
 * checks the messages every player received. The tests cover a challenge with a kit that is
 * accepted and fought to a winner, the refusals and the 30 second expiry of a challenge, and how
 * the queue spreads players over the arenas.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.time.Duration;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;

/**
 * Job 17: duels by challenge and by queue, played at the console.
 */
class DuelsTest extends ServerTest {

    /** Duel arenas named as given, their games made, and Alice (op), Bob and Carl online. */
    private void arenas(String... names) {
        // The world is made once, before the loop, because every arena below is created with
        // --world duel.
        type("world test:duel");
        for (String name : names) {
            type("sg arena create " + name + " --type duels --world duel", "sg arena " + name + " creategame");
            // Game creation is reported later on the console, so the loop waits for the line
            // naming this arena before going on.
            waitUntil(() -> server.seen("CONSOLE").stream().anyMatch(line -> line.contains("Game created in " + name)));
        }
        type("join Alice op", "join Bob", "join Carl");
    }

    @Test
    void challengeAcceptedAndFought() {
        arenas("d1");
        // The sword in Alice's inventory is saved as the kit fighter, which the challenge then
        // names.
        type("Alice give IRON_SWORD", "Alice /sg kit create fighter", "Alice /sg duel Bob fighter");
        assertSeen("Alice", "You challenged Bob to a duel. It expires in 30 seconds.");
        assertSeen("Bob", "Alice challenged you to a duel with kit fighter (30s to answer).");
        // wait 9 lets the start countdown run out so the duel begins; Carl's join in between is
        // refused because the arena holds a private duel.
        type("Bob /sg duel accept Alice", "Carl /sg join d1", "wait 9");
        assertSeen("Alice", "Bob accepted your duel!");
        assertSeen("Carl", "This duel is private.");
        assertSeen("Bob", "The game has started!");
        // Slot 0 holds the sword from Alice's kit, which shows that the challenged player is given
        // the challenger's kit.
        assertEquals(Material.IRON_SWORD, server.getPlayerExact("Bob").getInventory().getItem(0).getType());
        type("Alice hit Bob", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob");
        assertSeen("Bob", "Alice won the game in d1!");
        assertNoErrors();
    }

    @Test
    void denialsExpiryAndRefusals() {
        arenas("d1");
        type("Alice /sg duel Alice", "Alice /sg duel Dan", "Alice /sg duel Bob nokit", "Alice /sg duel Bob",
                "Bob /sg duel deny Alice", "Bob /sg duel accept Alice");
        assertSeen("Alice", "You cannot duel yourself.");
        assertSeen("Alice", "Player not found.");
        assertSeen("Alice", "Kit nokit not found.");
        assertSeen("Alice", "Bob denied your duel.");
        assertSeen("Bob", "You denied the duel of Alice.");
        assertSeen("Bob", "Alice has not challenged you.");

        type("Alice /sg duel Carl");
        ((SurvivalGames) server.getPlugin()).getDuels().setClock(Clock.offset(Clock.systemUTC(), Duration.ofSeconds(31)));
        type("Carl /sg duel accept Alice");
        assertSeen("Carl", "Alice has not challenged you.");

        // A bare /sg duel puts Carl in the queue, which makes Alice's later challenge find him
        // busy.
        type("Carl /sg duel", "Alice /sg duel Carl");
        assertSeen("Alice", "Carl is busy right now.");
    }

    @Test
    void queueFillsTheFullestLobbyFirst() {
        arenas("d1", "d2");
        // Carl queues first and Dan then joins Carl's lobby rather than the empty arena, giving
        // (2/2); the accepted duel of Alice and Bob fills the other arena, so Eve finds none free.
        type("join Dan", "Carl /sg duel", "Dan /sg duel", "Alice /sg duel Bob", "Bob /sg duel accept Alice",
                "join Eve", "Eve /sg duel");
        assertSeen("Dan", "Dan joined the game. (2/2)");
        assertSeen("Bob", "Bob joined the game. (2/2)");
        assertSeen("Eve", "There is no free duel arena right now.");
    }
}
