/*
 * Tests the player and admin menus, help output and info commands through the test server. Menu
 * clicks go through click(), which waits briefly after each slot because the menu acts on the next
 * tick. Most tests first create a game in arena isle and check the messages and, once, the arena's
 * stored minimum.
 */
package com.brisavel.survivalgames.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;

import org.junit.jupiter.api.Test;

/**
 * Jobs 9, 10 and 18: the player menus and help, the admin menus, and the info commands.
 */
class MenusAndInfoTest extends ServerTest {

    /**
     * Looks up the live arena to check values that messages only summarise.
     */
    private Arena arena(String name) {
        return ((SurvivalGames) server.getPlugin()).getArenaManager().get(name);
    }

    /** Clicks a slot of the open menu; the menu acts on the next tick. */
    private void click(String player, int... slots) {
        // The 0.05 wait lets the menu act on the next tick before the next click.
        for (int slot : slots) type(player + " click " + slot, "wait 0.05");
    }

    /**
     * The game is created asynchronously, so the wait makes sure it exists before the test goes
     * on.
     */
    private void createGame() throws InterruptedException {
        type("world sg:isle", "sg arena create isle", "sg arena isle creategame");
        waitFor("CONSOLE", "Game created in isle.");
    }

    @Test
    void playerMenusAndHelp() throws Exception {
        createGame();
        type("sg", "sg help arena create", "join Alice", "Alice /sg");
        assertSeen("CONSOLE", "SurvivalGames version 1.0.0.");
        assertSeen("CONSOLE", "Description: Creates a new arena.");
        assertSeen("Alice", "opened: Survival Games");
        click("Alice", 5);
        assertSeen("Alice", "There are no replays.");
        type("Alice /sg");
        click("Alice", 6);
        assertSeen("Alice", "/sg games");
        type("Alice /sg games");
        click("Alice", 4);
        // 24 is the default maximum, as the later info lines also show.
        assertSeen("Alice", "Alice joined the game. (1/24)");
        assertNoErrors();
    }

    @Test
    void adminMenusCreateSetUpAndControl() throws Exception {
        type("world sg:isle", "join Alice op", "Alice /sg admin");
        click("Alice", 0, 1, 4);
        waitFor("Alice", "Game created in isle.");
        assertSeen("Alice", "opened: Arena isle");
        click("Alice", 3, 0, 4);
        assertSeen("Alice", "opened: Minimum Players: 2");
        assertSeen("Alice", "Players set to 3-24.");
        type("Alice /sg admin");
        click("Alice", 3, 4, 3);
        assertSeen("Alice", "Lobby world set to isle.");
        type("Alice /sg admin");
        click("Alice", 2, 4, 5);
        assertSeen("Alice", "opened: Game isle");
        assertSeen("Alice", "opened: Players of isle");
        type("join Bob", "Bob /sg admin");
        // Bob joined without op and is refused the admin menu.
        assertSeen("Bob", "You do not have permission to do this.");
        assertNoErrors();
    }

    @Test
    void setupStepsKeepMinAtMostMaxAndStayInRange() throws Exception {
        createGame();
        // The arena starts at 1-1, the low end, for the step buttons below.
        type("sg arena isle players 1 1", "join Alice op", "Alice /sg admin");
        // at 1 there are no -5 and -1 steps, so the first button (slot 3) is +1; min rises above max, raising max
        click("Alice", 1, 3, 3, 0, 3);
        assertSeen("Alice", "Players set to 2-2.");
        // max -1 (slot 2 of -1, +1, +5) falls below min, lowering min
        click("Alice", 9, 2, 2);
        assertSeen("Alice", "Players set to 1-1.");
        // The stored minimum agrees with the message, not only the display.
        assertEquals(1, arena("isle").getMinPlayers());
    }

    @Test
    void infoCommands() throws Exception {
        createGame();
        // lastseen is asked once while Alice is online and again after she quits.
        type("join Alice", "Alice /sg join isle", "sg list", "sg info isle", "Alice /sg info", "sg ping Alice", "sg lastseen Alice",
                "quit Alice", "sg lastseen Alice");
        assertSeen("CONSOLE", "- isle Lobby (1/24) Survival Games");
        assertSeen("CONSOLE", "Players: 1/24, needed to start: 2");
        assertSeen("Alice", "Team size: 1, protection time: 30 seconds");
        assertSeen("CONSOLE", "Ping of Alice: 0 ms");
        assertSeen("CONSOLE", "Alice is online now.");
        // Only the prefix is checked, since the time of the last visit varies.
        assertSeen("CONSOLE", "Alice was last seen on ");
        assertNoErrors();
    }

    @Test
    void infoCommandsWithoutTarget() {
        // Each command lacks its target: no games, no game for the console, an arena without a
        // game, ping from the console and an unknown player.
        type("sg list", "sg info", "world sg:isle", "sg arena create isle", "sg info isle", "sg ping", "sg lastseen Nobody",
                "join Alice", "Alice /sg help varo join");
        for (String line : new String[]{"There are no games.", "You are not in a game.", "There is no game in isle.",
                "Only players can do this.", "Player not found."}) {
            assertSeen("CONSOLE", line);
        }
        // Help for a specific game type shows that type's join usage.
        assertSeen("Alice", "Command: /sg join [target]");
    }
}
