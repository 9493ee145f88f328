/*
 * Tests teams, per-type settings and kits through console and player commands on the running test
 * server. The arena helper builds a survival-games arena with teams of two and brings three
 * players online. Teams are made by player commands, by menu clicks and by admin commands, and
 * they lock once the game starts. Settings are checked, saved to config.yml and changed from a
 * menu. Kits are saved from an inventory, chosen in the lobby and given at the start.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.files.FileJobs;

/**
 * Jobs 6, 7 and 8: teams, per-type settings and kits.
 */
class TeamsKitsSettingsTest extends ServerTest {

    /** Makes a world, a survival-games arena from it with teams of two, and its game; Alice (op), Bob and Carol are online. */
    private void arena() {
        // Teams of two make Red full once it has two members, which the team tests rely on.
        type("world sg:arena1", "sg arena create arena1", "sg arena arena1 teamsize 2", "sg arena arena1 creategame");
        FileJobs.awaitAll(10000);
        type("wait 0.1", "join Alice op", "join Bob", "join Carol");
    }

    @Test
    void teamsAreMadeByPlayersMenusAndAdmins() {
        arena();
        // Bob creates Red with the color red, and clicking slot 4 in Alice's team menu puts her in
        // Red.
        type("Alice /sg join arena1", "Bob /sg join arena1", "Carol /sg join arena1", "Bob /sg team create Red red",
                "Alice /sg team", "Alice click 4", "wait 0.1", "Alice /sg team list");
        assertSeen("Carol", "Bob created the team Red (Red)");
        assertSeen("Bob", "Alice joined the team Red.");
        // The list shows members over team size, then the members in the order they joined.
        assertSeen("Alice", "- Red (2/2): Bob, Alice");
        // The admin commands make Blue, put Carol in it and take Bob out of Red, which Alice as
        // Red's other member is told.
        type("sg game arena1 team create Blue blue", "sg game arena1 team add Blue Carol", "sg game arena1 team remove Bob",
                "sg game arena1 teams");
        assertSeen("Carol", "Carol joined the team Blue.");
        assertSeen("Alice", "Bob left your team.");
        assertSeen("CONSOLE", "- Blue (1/2): Carol");
        type("sg game arena1 team delete Blue", "sg game arena1 teams");
        assertSeen("CONSOLE", "Team Blue deleted.");
        // After the delete, the last console line, the team list, no longer names Blue.
        assertFalse(server.seen("CONSOLE").getLast().contains("Blue"));
        assertNoErrors();
    }

    @Test
    void teamRules() {
        arena();
        // Alice has no game yet. Carol's join finds Red full with Alice and Bob, and her attempts
        // hit a taken name, an invalid name, an unknown color and leaving without a team.
        type("Alice /sg team", "Alice /sg join arena1", "Bob /sg join arena1", "Carol /sg join arena1",
                "Alice /sg team create Red", "Bob /sg team join Red", "Carol /sg team join Red", "Carol /sg team create Red",
                "Carol /sg team create Bad! red", "Carol /sg team create Green rainbow", "Carol /sg team leave");
        assertSeen("Alice", "You are not in a game.");
        assertSeen("Carol", "This team is full.");
        assertSeen("Carol", "A team named Red already exists.");
        assertSeen("Carol", "Team names may only");
        assertSeen("Carol", "Unknown color: rainbow");
        assertSeen("Carol", "You are not in a team.");
        // With a start countdown of 1, the game has started after wait 2, so team changes by
        // players and admins are refused and Red stays as it was.
        type("sg settings sg start-countdown 1", "sg game arena1 start", "wait 2", "Bob /sg team leave",
                "sg game arena1 team create Blue", "sg game arena1 teams");
        assertSeen("Bob", "Teams can no longer be changed.");
        assertSeen("CONSOLE", "Teams can no longer be changed.");
        assertSeen("CONSOLE", "- Red (2/2): Alice, Bob");
        assertNoErrors();
    }

    @Test
    void settingsChangeByCommandAndMenu() throws Exception {
        // The console sets refill-minutes, then clicks in Alice's settings menu change settings,
        // one of them turning spectators off.
        type("join Alice op", "sg settings sg refill-minutes 5", "Alice /sg settings", "Alice click 1", "wait 0.1",
                "Alice click 3", "wait 0.1");
        assertSeen("CONSOLE", "refill-minutes set to 5 for survival-games.");
        assertSeen("Alice", "spectators set to false for survival-games.");
        String config = Files.readString(dir.resolve("plugins/SurvivalGames/config.yml"));
        // Both changes, one typed and one clicked, end up in config.yml.
        assertTrue(config.contains("refill-minutes: 5") && config.contains("spectators: false"), config);
        type("Alice click 2", "wait 0.1");
        // Clicking team-size, which is not a true or false setting, asks for the value to be typed
        // instead.
        assertSeen("Alice", "Type the new value: /sg settings survival-games team-size ...");
        assertNoErrors();
    }

    @Test
    void settingValuesAreChecked() {
        // Each line meets one check in turn: a number that is not a number, an unknown key, an
        // unknown game type, hour 25, a valid play-hours value with two entries split by a
        // semicolon, and a value that is neither true nor false.
        type("sg settings sg start-countdown abc", "sg settings sg prefix x", "sg settings chess grace-period 5",
                "sg settings varo play-hours mon 25-3", "sg settings varo play-hours mon-fri 18-22; sat 10-23",
                "sg settings sg spectators maybe");
        assertSeen("CONSOLE", "abc is not a valid value for start-countdown.");
        assertSeen("CONSOLE", "Unknown setting: prefix");
        assertSeen("CONSOLE", "Unknown game type chess. Types: survival-games, varo, uhc, duels");
        assertSeen("CONSOLE", "mon 25-3 is not a valid value for play-hours.");
        assertSeen("CONSOLE", "play-hours set to mon-fri 18-22; sat 10-23 for varo.");
        assertSeen("CONSOLE", "maybe is not a valid value for spectators.");
        assertNoErrors();
    }

    @Test
    void kitIsMadeChosenAndGivenAtTheStart() {
        arena();
        // The sword and 3 bread in Alice's inventory become the kit warrior, which needs no
        // permission. Clicking slot 4 in the kit menu picks it, and a one-second countdown starts
        // the game.
        type("Alice give IRON_SWORD", "Alice give BREAD 3", "Alice /sg kit create warrior", "Alice /sg kit list",
                "Alice /sg join arena1", "Bob /sg join arena1", "Alice /sg kit", "Alice click 4", "wait 0.1",
                "sg settings sg start-countdown 1", "sg game arena1 start", "wait 2");
        assertSeen("Alice", "- warrior (everybody)");
        assertSeen("Alice", "You chose the kit warrior.");
        // The sword is in slot 0 and the 3 bread in slot 1, while Bob, who picked no kit, starts
        // empty.
        assertEquals(Material.IRON_SWORD, server.getPlayerExact("Alice").getInventory().getItem(0).getType());
        assertEquals(3, server.getPlayerExact("Alice").getInventory().getItem(1).getAmount());
        assertTrue(server.getPlayerExact("Bob").getInventory().isEmpty());
        type("sg kit delete warrior", "sg kit list");
        assertSeen("CONSOLE", "There are no kits.");
        assertNoErrors();
    }

    @Test
    void kitRules() {
        arena();
        // The stone taken before creating vip becomes its content and blocks editing vip while
        // still held. Bob may not create kits, needs a game before choosing one and lacks
        // sg.kit.vip, and Alice's last edit is refused while she is in the game.
        type("Alice /sg kit create bad!", "Alice give STONE", "Alice /sg kit create vip --permission", "Alice /sg kit edit vip",
                "Bob /sg kit create x", "Bob /sg kit vip", "Alice /sg join arena1", "Bob /sg join arena1", "Bob /sg kit vip",
                "Bob /sg kit nope", "Alice /sg kit edit vip");
        assertSeen("Alice", "Kit names may only contain letters, digits, - and _.");
        assertSeen("Alice", "Players need the permission sg.kit.vip for it.");
        assertSeen("Alice", "Empty your inventory first.");
        assertSeen("Bob", "You do not have permission to do this.");
        assertSeen("Bob", "You are not in a game.");
        assertSeen("Bob", "You may not use the kit vip.");
        assertSeen("Bob", "Kit nope not found.");
        assertSeen("Alice", "You are already in the game arena1.");
        // After leaving, Alice drops the stone, so her inventory is empty and the edit can load
        // vip into it.
        type("Alice /sg leave", "Alice drop", "Alice /sg kit edit vip");
        assertSeen("Alice", "Kit vip is in your inventory.");
        // The kit's stone is back in slot 0.
        assertEquals(Material.STONE, server.getPlayerExact("Alice").getInventory().getItem(0).getType());
        assertNoErrors();
    }
}
