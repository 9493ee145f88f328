/*
 * Checks nine game-rule modules by typing console and player commands into a test server, then
 * asserting on the lines players or the console have seen and on world or player state. Every test
 * first calls game(), which writes a config that switches the modules on, restarts, builds a small
 * arena, creates a game and lets two players join; only then does the test type START or another
 * command. Reaping stays off and training randomness stays at zero unless a test passes its own
 * option pairs, which keeps the outcomes fixed.
 */
package com.brisavel.survivalgames.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.brisavel.survivalgames.ServerTest;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Jobs 34-42: toxic rain, chest lock, restrictions, quell, arena events, reaping, training scores, fallen and
 * inventory view.
 */
class RuleModulesTest extends ServerTest {

    /**
     * Typed only after game(), which has already set the no-grace quell, so players can be hurt as
     * soon as the game runs.
     */
    private static final String START = "sg game arena1 start --force";
    /**
     * Bob gets a diamond sword, holds slot 1 and hits Alice four times; the fallen and
     * inventory-view tests expect Alice to be dead afterwards, with Bob as her killer.
     */
    private static final String[] KILL = {"Bob give diamond_sword", "Bob hold 1", "Bob hit Alice", "Bob hit Alice", "Bob hit Alice",
        "Bob hit Alice"};

    /**
     * Sets options (path, YAML value) with the modules of jobs 34-42 on for survival games,
     * restarts the server, and opens a game in arena1 (2-3 players, a 5×5 floor) that Alice and Bob join; the
     * test starts it with {@link #START} (no grace period).
     */
    private void game(String... options) throws Exception {
        List<Object> keys = new ArrayList<>();
        for (String module : new String[]{"toxic-rain", "chest-lock", "restrictions", "quell", "arena-events", "reaping",
            "training-score", "fallen", "inventory-view"}) {
            keys.addAll(List.of("modules." + module + ".games", List.of("survival-games")));
        }
        // These defaults come before the test's own pairs. The reaping test repeats
        // modules.reaping.enabled with true and expects a reaping, so a later pair for the same
        // path takes over. Random 0 makes every training score equal.
        keys.addAll(List.of("modules.reaping.enabled", false, "modules.training-score.random", 0));
        // Values are parsed as YAML, so "100" becomes a number and "[tnt]" becomes a list. The
        // cast fixes the result type of the generic Yaml.load to Object, so such a value is not
        // treated as a String.
        for (int i = 0; i < options.length; i += 2) keys.addAll(List.of(options[i], (Object) new Yaml().load(options[i + 1])));
        writeConfig(keys.toArray());
        restart();
        List<String> lines = new ArrayList<>(List.of("world minecraft:arena1"));
        // Lays a 5×5 stone floor at y 63, from -2 to 2 on both axes; the chest test builds on it
        // at y 64.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) lines.add("setblock arena1 " + x + " 63 " + z + " stone");
        lines.addAll(List.of("sg arena create arena1", "sg arena arena1 players 2 3", "join Admin op", "Admin /sg arena arena1 edit",
                "Admin /sg arena arena1 spawn add", "Admin /sg arena arena1 spawn add", "Admin /sg arena arena1 spawn add",
                "Admin /sg arena save", "sg game arena1 create"));
        type(lines.toArray(String[]::new));
        // The players join only after the console reports the game as created, so this waits on
        // output rather than on a fixed delay.
        waitUntil(() -> server.seen("CONSOLE").stream().anyMatch(line -> line.contains("Game created in arena1.")));
        type("join Alice", "join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 quell no-grace");
    }

    @Test
    void toxicRainHurtsPlayersUnderTheOpenSky() throws Exception {
        game("modules.toxic-rain.chance", "100", "modules.toxic-rain.damage", "2");
        type(START, "wait 12");
        // The game's world name is not fixed by the test, so it is read from Alice after the
        // start.
        String world = server.getPlayerExact("Alice").getWorld().getName();
        type("weather " + world + " storm", "wait 2");
        assertSeen("Alice", "Toxic rain is falling, find shelter!");
        // This is the full 20 health minus the configured damage of 2.
        assertEquals(18.0, server.getPlayerExact("Alice").getHealth());
        type("weather " + world + " clear");
        assertSeen("Bob", "The toxic rain has stopped.");
    }

    @Test
    void toxicRainSparesShelteredPlayers() throws Exception {
        game("modules.toxic-rain.chance", "100", "modules.toxic-rain.damage", "2");
        type(START, "wait 12");
        String world = server.getPlayerExact("Alice").getWorld().getName();
        // The test expects the stone at y 70 to shelter Alice, so her health stays at the full 20.
        type("setblock " + world + " 0 70 0 stone", "weather " + world + " storm", "wait 2");
        assertEquals(20.0, server.getPlayerExact("Alice").getHealth());
    }

    @Test
    void chestLockKeepsOtherTeamsOut() throws Exception {
        game("survival-games.placeable-blocks", "[chest, oak_sign]");
        type(START, "wait 12", "Alice place chest 1 64 0", "Alice sign 1 65 0 [lock]", "wait 1");
        assertSeen("Alice", "Container locked for");
        // Bob both opens and breaks the locked chest; both are expected to be refused and the
        // chest to stay, while Alice's team still opens it.
        type("Bob use 1 64 0", "Bob break 1 64 0", "Alice use 1 64 0");
        assertSeen("Bob", "This container is locked by another team.");
        assertEquals(Material.CHEST, server.getPlayerExact("Bob").getWorld().getBlockAt(1, 64, 0).getType());
        assertSeen("Alice", "opened: container.chest");
        type("Alice sign 0 64 1 [lock]");
        assertSeen("Alice", "That is not a container.");
        assertNoErrors();
    }

    @Test
    void restrictionsRemoveAndBlockBannedItems() throws Exception {
        game("modules.restrictions.banned-items", "[tnt]");
        type(START, "wait 12", "Bob give tnt", "Bob hold 1", "Bob use");
        assertSeen("Bob", "is not allowed in this game.");
        type("wait 3");
        assertSeen("Bob", "is not allowed and was removed.");
        // Slot 1 is the slot Bob held the TNT in; after removal it must be null or empty.
        ItemStack left = server.getPlayerExact("Bob").getInventory().getItem(1);
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    void quellRulesAreListedSetAndScheduled() throws Exception {
        game();
        // Without a rule name the command lists the rules. The no-grace confirmation asserted
        // below comes from game().
        type("sg game arena1 quell", "sg game arena1 quell bogus");
        assertSeen("CONSOLE", "Quell rules: nowhere-to-hide, no-grace, no-refill, sudden-border");
        assertSeen("CONSOLE", "Unknown quell rule bogus.");
        assertSeen("CONSOLE", "The game in arena1 now plays with the quell: No grace");
        // Rule names match regardless of case. A quell set while the game runs is kept for the
        // next game, as the console reply shows.
        type(START, "wait 12", "sg game arena1 quell NO-REFILL");
        assertSeen("Alice", "title: Quell / No grace: there is no protection time");
        assertSeen("CONSOLE", "The next game in arena1 plays with the quell: No refill");
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("You are protected")));
    }

    @Test
    void arenaEventWarnsThenDarkensTheArena() throws Exception {
        game("modules.arena-events.warning", "5", "modules.arena-events.duration", "10");
        // Waiting 6 seconds passes the 5-second warning, so the darkness is already on when it is
        // checked. The later wait of 11 passes the 10-second duration.
        type(START, "wait 12", "sg game arena1 event fog", "wait 6");
        assertSeen("Alice", "An arena event begins in 5 seconds!");
        assertSeen("CONSOLE", "Started the event fog in arena1.");
        assertSeen("Bob", "Fog: darkness for 10 seconds.");
        assertTrue(server.getPlayerExact("Bob").hasPotionEffect(PotionEffectType.DARKNESS));
        type("wait 11");
        assertSeen("Alice", "The arena event is over.");
        assertNoErrors();
    }

    @Test
    void arenaEventNeedsAKnownEventAndARunningGame() throws Exception {
        game();
        type("sg game arena1 event fog", "sg game arena1 event bogus");
        assertSeen("CONSOLE", "Unknown event: bogus");
        assertSeen("CONSOLE", "The game is not running.");
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("arena event")));
    }

    @Test
    void reapingDrawsThePlayersFromMoreApplicants() throws Exception {
        game("modules.reaping.enabled", "true", "modules.reaping.applicants", "2");
        // Four players apply for an arena of at most 3, so 3 are drawn.
        type("join Carol", "join Dave", "Carol /sg join arena1", "Dave /sg join arena1", START);
        assertSeen("Alice", "The reaping: 4 applied, 3 were drawn");
        // Exactly one of the four must get the not-drawn message with 2 lots.
        long notDrawn = List.of("Alice", "Bob", "Carol", "Dave").stream()
                .filter(name -> server.seen(name).stream().anyMatch(line -> line.contains("You were not drawn. You now have 2 lots"))).count();
        assertEquals(1, notDrawn);
    }

    @Test
    void trainingScoresAreAnnouncedAtTheStart() throws Exception {
        game();
        type(START);
        assertSeen("Alice", "Training scores: Alice: 6, Bob: 6");
        assertSeen("Bob", "Your training score: 6");
    }

    @Test
    void fallenAreRevealedEveryInterval() throws Exception {
        game("modules.fallen.minutes", "1");
        // Carol is a third player, so the game keeps running after Alice dies. The first reveal,
        // after one minute, finds no one fallen, and the next reveal lists Alice.
        type("join Carol", "Carol /sg join arena1", START, "wait 70");
        assertSeen("Carol", "No one has fallen.");
        type(KILL);
        type("wait 60");
        assertSeen("Carol", "Fallen players (1): Alice");
        assertSeen("Bob", "title: 1 fallen");
    }

    @Test
    void inventoryViewShowsTheKillersInventory() throws Exception {
        game();
        type(START, "wait 12");
        type(KILL);
        type("Alice link inventory");
        assertSeen("Alice", "opened: Inventory of Bob");
        // The test expects Bob's sword at slot 28 of the view.
        assertEquals(Material.DIAMOND_SWORD, server.getPlayerExact("Alice").getOpenInventory().getTopInventory().getItem(28).getType());
        type("Alice /sg inventory nothing");
        assertSeen("Alice", "This inventory can no longer be viewed.");
    }
}
