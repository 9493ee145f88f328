/*
 * Drives Varo games end to end by typing console and player commands into the ServerTest server,
 * then asserting on the lines each player and the console saw. Most tests call begin(), which
 * builds the single-player Varo arena v1 with Alice, Bob and Carl and waits until the session has
 * started. The helpers online, entities and oldestBackup read server state directly. The tests
 * cover daily play time and strikes across a restart, backups with restore and reset, strike
 * penalties, time running out near enemies, a day rollover through a shifted clock, closing play
 * hours, and the villager NPC that stays behind when a player quits.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;

/**
 * Jobs 14, 15 and 43: the Varo mode, its backups and the offline NPC, played at the console.
 */
class VaroTest extends ServerTest {

    /** A Varo arena v1 of single players Alice (op), Bob and Carl, begun; extra settings first. */
    private void begin(String... settings) {
        // The Varo settings are typed before the arena and its game exist, so the extra settings
        // given to begin are in place when the game is created two lines below.
        type("world test:varo", "sg settings varo team-size 1");
        for (String setting : settings) type("sg settings varo " + setting);
        type("sg arena create v1 --type varo --world varo", "sg arena v1 creategame");
        // Players join only after the console reports the game, because until then there is no
        // game in v1 to join.
        waitFor("CONSOLE", "Game created in v1.");
        // The 11-second wait lets the start run through, so Bob's "Your session started." can be
        // checked right after.
        type("join Alice op", "join Bob", "join Carl", "Alice /sg join v1", "Bob /sg join v1", "Carl /sg join v1",
                "sg game v1 start --force", "wait 11");
        assertSeen("Bob", "Your session started.");
    }

    /**
     * Players who are kicked or who quit are no longer found by exact name, so this reports
     * whether a player is still connected.
     */
    private boolean online(String name) {
        return server.getPlayerExact(name) != null;
    }

    private List<Entity> entities(Class<? extends Entity> kind) {
        // The world is looked up by the name sgvaro_v1 on each call, and isInstance keeps
        // subclasses of the requested kind.
        return server.getWorld("sgvaro_v1").getEntities().stream().filter(kind::isInstance).toList();
    }

    /** The oldest backup of v1, as listed by {@code sg game v1 backups}. */
    private String oldestBackup() {
        type("sg game v1 backups");
        // Of all console lines seen so far, this keeps the ones listing a backup whose name starts
        // with "20" and takes the last one. The name is the text between the leading "- " and "
        // (".
        String line = server.seen("CONSOLE").stream().filter(each -> each.startsWith("- 20")).toList().getLast();
        return line.substring(2, line.indexOf(" ("));
    }

    @Test
    void playTimeStrikesAndResumeAfterRestart() {
        begin();
        assertSeen("Alice", "The Varo has started! You can play 30:00 a day.");
        assertSeen("Alice", "PvP is off for the first 1 days.");
        type("wait 3", "Alice /sg time");
        // Only the prefix "29:5" is checked, so any remaining time from 29:50 to 29:59 passes
        // after the three-second wait.
        assertSeen("Alice", "Play time left today: 29:5");
        type("sg game v1 strike Bob griefing", "Bob /sg strikes", "sg game v1 strikes Bob");
        assertSeen("Carl", "Bob received strike #1: griefing");
        // Only the start of the penalty line is checked, because its wording depends on the
        // configured consequence for a first strike.
        assertSeen("Carl", "Strike penalty: Bob is at ");
        assertSeen("Bob", "#1: griefing (by CONSOLE");
        assertSeen("CONSOLE", "#1: griefing (by CONSOLE");
        type("sg game v1 unstrike Bob", "sg game v1 strikes");
        // After the single strike is removed, Bob is left with 0, so the overall strikes list on
        // the next line is empty.
        assertSeen("CONSOLE", "Strike removed from Bob, 0 strikes left.");
        assertSeen("CONSOLE", "No one in v1 has strikes.");

        restart();
        // After the restart the plugin has to load the Varo again, so the test polls until the
        // game manager lists a game before anyone rejoins.
        waitUntil(() -> !((SurvivalGames) server.getPlugin()).getGameManager().getGames().isEmpty());
        type("join Alice", "Alice /sg join", "Alice /sg time");
        // The remaining time still starts with 29:5, which shows the play time used before the
        // restart was kept rather than renewed.
        assertSeen("Alice", "Your session started. Play time left: 29:5");
        assertSeen("Alice", "[Varo] Play time left today: 29:5");
        assertNoErrors();
    }

    @Test
    void backupsRestoreAndReset() {
        begin();
        type("sg game v1 backup");
        // The backup finishes only later, so the test waits for the "saved" line before it lists
        // the backups.
        waitFor("CONSOLE", " of v1 saved.");
        assertSeen("CONSOLE", "Saving a backup of v1...");
        String day = oldestBackup();
        assertSeen("CONSOLE", "Backups of v1:");
        // The backup name has the yyyy-MM-dd date form, and it is passed straight to restore.
        assertTrue(day.matches("\\d{4}-\\d\\d-\\d\\d"), day);
        // The strike is given after the backup was taken, so restoring that backup removes it, as
        // the next assertions show.
        type("sg game v1 strike Bob one", "sg game v1 restore " + day + " --confirm", "sg game v1 strikes");
        assertSeen("Bob", "CONSOLE restored the backup " + day + ".");
        assertSeen("CONSOLE", "No one in v1 has strikes.");
        assertSeen("Bob", "Your session started.");

        // A reset ends the game, so Alice's /sg time then reports that she is not playing.
        type("sg game v1 reset --confirm", "Alice /sg time");
        assertSeen("Bob", "The game was reset by CONSOLE.");
        assertSeen("Alice", "You are not playing.");
        assertNoErrors();
    }

    @Test
    void restoreAndBackupRefusals() {
        // s1 is not a Varo, so restore is refused. v1 has no game yet, so it has no backups to
        // list.
        type("world test:sg", "sg arena create s1 --world sg", "sg arena create v1 --type varo --world sg",
                "sg game s1 restore x --confirm", "sg game v1 backups");
        assertSeen("CONSOLE", "This only works in a Varo.");
        assertSeen("CONSOLE", "There are no backups of v1.");
        type("sg arena v1 creategame");
        waitFor("CONSOLE", "Game created in v1.");
        // A backup is taken only once a game exists and Alice has joined it.
        type("join Alice", "Alice /sg join v1", "sg game v1 backup");
        waitFor("CONSOLE", " of v1 saved.");
        type("sg game v1 restore nope --confirm");
        assertSeen("CONSOLE", "Backup nope of v1 not found.");
        String backup = oldestBackup();
        // Without --confirm, restore only prints what it would do. The last assertion checks that
        // Alice was told of no restore.
        type("sg game v1 restore " + backup);
        assertSeen("CONSOLE", "This restores the backup " + backup + " in v1.");
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("restored")));
    }

    @Test
    void strikeConsequencesFollowTheConfiguredList() {
        begin();
        // With the consequence list used here, the second strike empties Bob's inventory, as the
        // empty Inventory[] line shows.
        type("Bob give DIAMOND 3", "sg game v1 strike Bob one", "sg game v1 strike Bob two", "Bob inventory");
        assertSeen("Alice", "Strike penalty: Bob lost their inventory.");
        assertSeen("server", "Bob (health 20.0, food 20) holds slot 0; Inventory[]");
        type("sg game v1 strike Bob three", "sg game v1 strike Bob four");
        assertSeen("Alice", "Strike penalty: Bob is out of the Varo.");
        assertSeen("Alice", "Bob was eliminated. 2 players are left.");
        assertSeen("Alice", "Bob received strike #4: four");
        // The fourth strike eliminates Bob, and the "out" penalty must be announced exactly once
        // even though he is also eliminated.
        assertEquals(1, server.seen("Alice").stream().filter(line -> line.contains("Strike penalty: Bob is out")).count());
        assertFalse(online("Bob"));
    }

    @Test
    void timeRunsOutUnlessAnEnemyIsNear() {
        // One minute of play time a day, and enemies within 30 blocks keep a player from being
        // logged out.
        begin("play-time 1", "combat-radius 30");
        // Alice and Bob stand 5 blocks apart, inside the radius of 30, while Carl is alone. After
        // 60 seconds Carl is warned and kicked, but Alice stays because Bob is near.
        type("Alice move 0 -64 0", "Bob move 5 -64 0", "wait 60");
        assertSeen("Carl", "Your play time ends in 00:10! Find a safe place.");
        assertSeen("Alice", "The play time of Carl is over for today.");
        assertSeen("Carl", "Your play time for today is over.");
        assertFalse(online("Carl"));
        assertSeen("Alice", "An enemy is nearby, you cannot log out!");
        assertTrue(online("Alice"));
        // Once Bob moves 100 blocks away, outside the radius, Alice is logged out within a second.
        // Bob's rejoin is refused because his time is used up.
        type("Bob move 100 -64 0", "wait 1", "join Bob", "Bob /sg join v1");
        assertFalse(online("Alice"));
        assertSeen("Bob", "You have no play time left today. Come back in");
    }

    @Test
    void aNewDayEndsPeaceShrinksTheBorderAndRenewsPlayTime() {
        begin("play-time 1");
        type("wait 30");
        // Only one game exists in this test, so the first game is the Varo.
        VaroGame varo = (VaroGame) ((SurvivalGames) server.getPlugin()).getGameManager().getGames().getFirst();
        // Moving the game's clock one day ahead makes the next tick see a new day, without waiting
        // in real time.
        varo.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1)));
        type("wait 1", "Alice /sg time");
        assertSeen("Bob", "Day 2 has begun!");
        assertSeen("Bob", "PvP is now enabled!");
        assertSeen("Bob", "The border shrinks to 1950 blocks!");
        // The one minute of play time is renewed and one second has passed, leaving 00:59, which
        // matches the "00:5" prefix.
        assertSeen("Alice", "Play time left today: 00:5");
    }

    @Test
    void closingPlayHoursKickAndKeepPlayersOut() {
        begin();
        // The window starts two hours from now and lasts one hour, so it never contains the
        // current time. The modulo wraps the end: a start of 23 gives 23-0.
        int hour = LocalTime.now().plusHours(2).getHour();
        type("sg settings varo play-hours " + hour + "-" + (hour + 1) % 24, "wait 1");
        assertSeen("Alice", "The play hours are over for today.");
        // Opening is between one and two hours away, so only "1h" is checked.
        assertSeen("Bob", "The Varo is closed now. It opens in 1h");
        assertFalse(online("Bob"));
        type("join Bob", "Bob /sg join v1", "join Dan", "Dan /sg join v1");
        // Bob sees the closed message twice: once when he is kicked and once when his rejoin is
        // refused.
        assertEquals(2, server.seen("Bob").stream().filter(line -> line.contains("The Varo is closed now.")).count());
        // Dan was never part of the Varo, so he cannot join a game that is already running.
        assertSeen("Dan", "The game in v1 is already running.");
    }

    @Test
    void offlineNpcStandsInForAQuittingPlayer() {
        // With no peaceful days, PvP is on from the start, so the NPCs can be hurt.
        begin("peaceful-days 0");
        type("wait 10", "Bob give DIAMOND 3", "Carl give GOLD_INGOT", "quit Bob", "quit Carl", "wait 1");
        // Each of the two quitting players leaves one villager.
        assertEquals(2, entities(Villager.class).size());
        type("Alice give DIAMOND_SWORD", "Alice hit Carl", "join Carl", "Carl /sg join", "Carl inventory");
        // One sword hit on Carl's NPC takes 7 health, so Carl rejoins with 20 - 7 = 13.
        assertSeen("server", "Carl (health 13.0, food 20)");
        // Three sword hits bring Bob's NPC down from 20 health, which counts as Bob's death and
        // drops his diamonds on the ground.
        type("Alice hit Bob", "Alice hit Bob", "Alice hit Bob");
        assertSeen("Carl", "Bob was killed by Alice while offline.");
        assertSeen("Carl", "Bob was eliminated.");
        assertTrue(entities(Item.class).stream().anyMatch(item -> ((Item) item).getItemStack().getType() == Material.DIAMOND));
        type("join Bob", "Bob /sg join v1");
        assertSeen("Bob", "You have been eliminated from the Varo.");
        assertNoErrors();
    }

    @Test
    void offlineNpcIsUnhurtInPeaceAndGoesAwayInTime() {
        // The offline NPC stays for only 5 seconds, while the default single peaceful day keeps
        // PvP off.
        begin("offline-npc-seconds 5");
        type("wait 10", "quit Bob", "Alice give DIAMOND_SWORD", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob");
        // PvP is still off, so the three sword hits leave the NPC at full health.
        assertEquals(20.0, ((Villager) entities(Villager.class).getFirst()).getHealth());
        type("wait 5");
        // Once the 5 seconds are over, no villager is still valid.
        assertTrue(entities(Villager.class).stream().noneMatch(Entity::isValid));
    }
}
