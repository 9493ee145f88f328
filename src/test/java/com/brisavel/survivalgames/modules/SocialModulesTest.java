/*
 * Tests the paid social features with a Vault economy: cosmetics, spectator bets, alliances,
 * bounties and sponsor gifts. Every test calls startGame() first, which leaves three players
 * fighting with no grace period and Dave spectating. Balances are set with eco, and each test
 * checks them afterwards through the lines Vault prints. Kills are typed as runs of hits, and the
 * payouts, refunds and messages are asserted once the kill or the game end has happened.
 */
package com.brisavel.survivalgames.modules;

import java.util.List;

import com.brisavel.survivalgames.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * Jobs 24-28: cosmetics, bets, alliances, bounties and sponsors, paid with the stand-in Vault economy.
 */
class SocialModulesTest extends ServerTest {

    private static final String[] ALICE_KILLS_BOB = {"Alice give diamond_sword", "Alice hold 1", "Alice hit Bob", "Alice hit Bob",
        "Alice hit Bob", "Alice hit Bob"};

    /**
     * Restarts the server with Vault and alliances that never break, and starts a game of Alice, Bob and Carol in
     * arena1 without grace period; Dave watches it as a spectator.
     */
    private void startGame() throws Exception {
        // Uses a break-at of 0 for alliances, which the javadoc calls never breaking. The restart
        // loads Vault so money can be charged and paid.
        writeConfig("modules.alliances.break-at", 0);
        restart("Vault");
        type("world minecraft:arena1", "sg arena create arena1", "sg arena arena1 players 2 3", "join Admin op",
                "Admin /sg arena arena1 edit", "Admin /sg arena arena1 spawn add", "Admin /sg arena arena1 spawn add",
                "Admin /sg arena arena1 spawn add", "Admin /sg arena save", "sg game arena1 create");
        waitUntil(() -> server.seen("CONSOLE").stream().anyMatch(line -> line.contains("Game created in arena1.")));
        for (String name : List.of("Alice", "Bob", "Carol")) type("join " + name, name + " /sg join arena1");
        // Dave joins only after the start and the wait, so he can only spectate the running game.
        type("sg game arena1 quell no-grace", "sg game arena1 start --force", "wait 12", "join Dave", "Dave /sg spectate arena1");
    }

    @Test
    void cosmeticsShopSellsEffectsThatPlayOnKillTrailAndWin() throws Exception {
        startGame();
        type("eco Alice 300", "Alice /sg cosmetics");
        assertSeen("Alice", "opened: Cosmetics");
        // Buys Hearts for 250 and selects it, which leaves Alice 50 of her 300.
        type("Alice click 2", "wait 0.1", "Alice click 1", "wait 0.1");
        assertSeen("Alice", "You bought Hearts for $250.00.");
        assertSeen("Alice", "Selected Hearts.");
        // With 50 left, the 500 Firework is unaffordable; Souls is refused as locked.
        type("Alice click 2", "wait 0.1", "Alice click 4", "wait 0.1", "eco Alice");
        assertSeen("Alice", "Firework costs $500.00, you cannot afford it.");
        assertSeen("Alice", "Souls is locked.");
        assertSeen("Vault", "Alice has $50.00");
        // After Flames is selected, the snowball throw, the kill and the win each trigger a
        // cosmetic effect; assertNoErrors checks that none of them failed.
        type("Alice /sg cosmetics", "Alice click 4", "wait 0.1", "Alice click 0", "wait 0.1", "Alice close", "Alice give snowball",
                "Alice hold 1", "Alice use");
        assertSeen("Alice", "Selected Flames.");
        type(ALICE_KILLS_BOB);
        type("Alice hit Carol", "Alice hit Carol", "Alice hit Carol", "Alice hit Carol", "wait 6");
        assertSeen("Alice", "Alice won the game in arena1!");
        assertNoErrors();
    }

    @Test
    void betOnTheWinnerPaysTheOdds() throws Exception {
        startGame();
        type("eco Dave 100", "Dave /sg bet Alice 50");
        // Dave's 50 is taken now and pays 50 × 2.70 = 135 if Alice wins, leaving 100 − 50 + 135 =
        // 185.
        assertSeen("Dave", "Dave bet $50.00 on Alice (odds 2.70).");
        type(ALICE_KILLS_BOB);
        type("Alice hit Carol", "Alice hit Carol", "Alice hit Carol", "Alice hit Carol", "eco Dave");
        assertSeen("Dave", "Dave won $135.00 betting on Alice!");
        assertSeen("Vault", "Dave has $185.00");
        assertNoErrors();
    }

    @Test
    void betsAreOnlyForSpectatorsWithinLimits() throws Exception {
        startGame();
        // Each bet breaks one rule in turn: a player betting, an unknown target, a bet under the
        // 10 minimum, and a stake larger than the balance.
        type("eco Dave 100", "eco Alice 100", "Alice /sg bet Bob 20", "Dave /sg bet Nobody 20", "Dave /sg bet Bob 5", "Dave /sg bet Bob 500");
        assertSeen("Alice", "Only spectators can bet.");
        assertSeen("Dave", "You cannot bet on Nobody.");
        assertSeen("Dave", "Bets must be at least $10.00");
        assertSeen("Dave", "You do not have $500.00.");
    }

    @Test
    void allianceFormsAndAlliesAreNoTrackerTargets() throws Exception {
        startGame();
        // Bob accepts through the link. The tracker then passes over Bob as an ally and points at
        // Carol, who was moved to 3 64 0.
        type("Alice /sg ally Bob", "Bob link ally", "Carol move 3 64 0", "Alice hold 0", "wait 1");
        assertSeen("Alice", "You asked Bob for an alliance.");
        assertSeen("Bob", "Alice wants to ally with you.");
        assertSeen("Carol", "A new alliance was formed: Alice, Bob");
        assertSeen("Alice", "action bar: Nearest: Carol");
        type("Alice /sg ally leave");
        assertSeen("Bob", "Alice betrayed their allies: Bob");
    }

    @Test
    void bountyGoesToTheKiller() throws Exception {
        startGame();
        // The bounty of 30 is accepted, the bounty on oneself is refused, and 1 is below the 10
        // minimum.
        type("eco Carol 100", "Carol /sg bounty Bob 30", "Carol /sg bounty Carol 30", "Carol /sg bounty Bob 1");
        assertSeen("Alice", "Carol set a bounty of $30.00 on Bob (total $30.00)!");
        assertSeen("Carol", "You cannot set a bounty on Carol.");
        assertSeen("Carol", "A bounty must be at least $10.00");
        type(ALICE_KILLS_BOB);
        type("eco Alice");
        assertSeen("Carol", "Alice claimed the bounty of $30.00 on Bob!");
        // Alice was given no money, so her 30 is exactly the bounty she claimed.
        assertSeen("Vault", "Alice has $30.00");
    }

    @Test
    void lostBetsStayPaidAndUnclaimedBountiesAreRefunded() throws Exception {
        startGame();
        type("eco Dave 100", "eco Bob 100", "Dave /sg bet Bob 50", "Bob /sg bounty Carol 30");
        type(ALICE_KILLS_BOB);
        // Carol dies from damage rather than from a player, so the bounty on her is not claimed
        // and Bob is refunded to 100 − 30 + 30 = 100. Dave's lost bet leaves him 50.
        type("Carol damage 100", "eco Dave", "eco Bob");
        assertSeen("Bob", "Your bounty of $30.00 on Carol was refunded.");
        assertSeen("Dave", "You lost your bet of $50.00 on Bob.");
        assertSeen("Vault", "Dave has $50.00");
        assertSeen("Vault", "Bob has $100.00");
    }

    @Test
    void sponsorSendsAGiftFromTheMenu() throws Exception {
        startGame();
        type("eco Dave 100", "Alice /sg sponsor", "Dave /sg sponsor");
        assertSeen("Alice", "Only spectators of a running game can send gifts.");
        assertSeen("Dave", "opened: Sponsor");
        // Goes through the same menu clicks twice; the test expects a sent gift, a cooldown
        // message and 80 of Dave's 100 left.
        type("Dave click 2", "wait 0.1", "Dave click 1", "wait 0.1", "Dave /sg sponsor", "Dave click 2", "wait 0.1", "Dave click 1", "wait 0.1",
                "eco Dave");
        assertSeen("Dave", "opened: Gift for");
        assertSeen("Dave", "You sent 4x");
        assertSeen("Dave", "You can send the next gift in");
        assertSeen("Vault", "Dave has $80.00");
        assertNoErrors();
    }
}
