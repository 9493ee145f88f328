/*
 * Checks the stats feature end to end by typing commands into a simulated server, then matching
 * the lines seen by the console, players and Vault, the saved YAML files and the world's entities
 * and blocks. Four of the five tests first play one round, and the queries typed after it read the
 * stats that round left behind. Alice ends with one game, win and kill and a rating of 1016, and
 * Bob ends with one death and 984. Each test ends with assertNoErrors.
 */
package com.brisavel.survivalgames.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.lib.lang.I;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/**
 * Jobs 19, 21, 22 and 23: stats in stats.yml, achievements, seasons and leaderboards, after a game where
 * Alice kills Bob.
 */
class StatsTest extends ServerTest {

    @Test
    void statsTopAndMenusShowTheGame() throws Exception {
        playRound();
        // Slot 1 of the /sg menu leads to Alice's stats menu and slot 2 to the wins top, as the
        // waits below expect.
        type("sg stats Alice", "sg top kills", "Alice /sg", "Alice click 1");
        waitFor("Alice", "opened: Stats of Alice");
        type("Alice inventory", "Alice /sg", "Alice click 2");
        waitFor("Alice", "opened: Top: Wins");
        type("Alice inventory");
        assertSeen("server", "custom-name=#1 Alice, lore=[Wins: 1]");
        // With zero deaths K/D shows the kill count itself: 1 kill and 0 deaths give 1.00.
        assertSeen("CONSOLE", "Survival Games: games 1, wins 1, kills 1, deaths 0, K/D 1.00");
        assertSeen("CONSOLE", "Rating: 1016");
        assertSeen("CONSOLE", "#1 Alice 1");
        assertSeen("server", "custom-name=Survival Games, lore=[Games: 1, Wins: 1, Kills: 1, Deaths: 0, K/D: 1.00, Rating: 1016]");
        // Read from disk under the player's UUID, so this checks what was saved and not only what
        // the commands print.
        YamlConfiguration file = YamlConfiguration.loadConfiguration(dir.resolve("plugins/SurvivalGames/stats.yml").toFile());
        String bob = server.getPlayerExact("Bob").getUniqueId().toString();
        assertEquals(1, file.getInt(bob + ".survival-games.deaths"));
        // Bob's stored -16 is the loss Alice gained: the season ranking shows him at 984 and her
        // at 1016, each 16 away from 1000.
        assertEquals(-16, file.getInt(bob + ".survival-games.rating"));
        assertNoErrors();
    }

    @Test
    void statsCommandsRefuseUnknownNamesAndDisabledStats() throws Exception {
        // No round has been played, so the bare top falls back to Wins and finds nothing, and
        // achievements from the console need a player.
        type("sg top", "sg top bogus", "sg top wins chess", "sg stats Nobody", "sg achievements");
        waitFor("CONSOLE", "There are no stats for Wins yet.");
        assertSeen("CONSOLE", "Unknown stat bogus. Stats: games, wins, kills, deaths, rating");
        assertSeen("CONSOLE", "Unknown game type chess.");
        waitFor("CONSOLE", "No stats found.");
        assertSeen("CONSOLE", "Only players can do this.");
        config("stats.enabled", false);
        // Clearing output keeps the earlier replies out of the count below.
        server.clearOutput();
        type("sg stats Alice", "sg top", "sg achievements Alice", "sg season", "join Alice op", "Alice /sg leaderboard create wins");
        // Five of the six commands are stats commands. "join Alice op" adds none, and Alice's
        // leaderboard command answers her rather than the console, so both outputs are summed.
        assertEquals(5, server.seen("CONSOLE").stream().filter(line -> line.contains("Stats are disabled.")).count()
                + server.seen("Alice").stream().filter(line -> line.contains("Stats are disabled.")).count(), server.output()::toString);
        assertNoErrors();
    }

    @Test
    void achievementsUnlockPayAndShow() throws Exception {
        type("plugin Vault");
        config("stats.achievements.money", 10);
        playRound();
        type("sg achievements Alice", "Alice /sg achievements");
        // 5 of 17 achievements are unlocked, matching the five names checked below.
        waitFor("Alice", "opened: Achievements (5/17)");
        for (String unlocked : new String[]{"Newcomer", "First Kill", "First Victory", "First Blood", "Naked"}) {
            assertSeen("Alice", "Achievement unlocked: " + unlocked);
            assertSeen("CONSOLE", "✔ " + unlocked);
        }
        assertSeen("CONSOLE", "✘ Champion - Win 10 games. (1/10)");
        type("eco Alice", "eco Bob");
        // $50 matches five unlocks at the configured 10 each, and Bob's $10 matches a single one.
        assertSeen("Vault", "Alice has $50.00");
        assertSeen("Vault", "Bob has $10.00");
        config("stats.achievements.enabled", false);
        type("sg achievements Alice");
        assertSeen("CONSOLE", "Achievements are disabled.");
        assertNoErrors();
    }

    @Test
    void seasonEndArchivesRewardsAndResets() throws Exception {
        // The reward runs at the console; an unknown stat for /sg top echoes the placeholders back
        config("stats.seasons.rewards.2", List.of("sg top place{place}-{player}-{value}-season{season}"));
        playRound();
        // Without --confirm only the warning listing the stats to reset is printed.
        type("sg season end");
        assertSeen("CONSOLE", "This ends season 1 and resets: games, wins, kills, deaths, rating.");
        type("sg season end --confirm");
        waitFor("Bob", "Season 1 has ended! Winner: Alice. Season 2 begins now.");
        // The echoed stat shows the substituted placeholders: place 2 is Bob with value 984 in
        // season 1.
        assertSeen("CONSOLE", "Unknown stat place2-Bob-984-season1.");
        type("sg stats Alice", "sg season", "sg season 1", "sg season 7");
        // The new season starts Alice again at zero.
        waitFor("CONSOLE", "Survival Games: games 0, wins 0, kills 0, deaths 0");
        for (String line : new String[]{"Season 2 (Rating):", "Past seasons: [1]", "#1 Alice 1016", "#2 Bob 984", "Season 7 does not exist."}) {
            assertSeen("CONSOLE", line);
        }
        // seasons.yml advances its counter from 1 to 2.
        assertEquals(2, YamlConfiguration.loadConfiguration(dir.resolve("plugins/SurvivalGames/seasons.yml").toFile()).getInt("current"));
        assertNoErrors();
    }

    @Test
    void leaderboardHologramsAndTopSigns() throws Exception {
        playRound();
        World world = server.getWorld("overworld");
        // The bogus stat is refused while the kills hologram is still created.
        type("Alice move 0 64 0", "Alice /sg leaderboard create kills", "Alice /sg leaderboard create bogus", "wait 6");
        assertSeen("Alice", "Leaderboard Kills (All games) created.");
        assertSeen("Alice", "Unknown stat bogus.");
        waitFor("Alice", "Leaderboard Kills (All games) created.");
        TextDisplay display = (TextDisplay) world.getEntities().stream().filter(TextDisplay.class::isInstance).findFirst().orElseThrow();
        // The hologram text fills in after creation, so the test waits before asserting on it.
        waitUntil(() -> I.plain(display.text()).contains("Alice"));
        assertTrue(I.plain(display.text()).contains("#1 Alice 1"), I.plain(display.text()));

        type("setblock minecraft:overworld 3 64 3 OAK_SIGN", "Bob sign 3 64 3 [sgtop]|kills|1|",
                "Alice sign 3 64 3 [sgtop]|kills|1|", "sg leaderboard list");
        waitFor("Alice", "Top sign for rank 1 of Kills (All games) created.");
        // The hologram is listed one block above Alice's standing spot at 0 64 0.
        assertSeen("CONSOLE", "- Kills (All games) at overworld 0 65 0");
        assertSeen("CONSOLE", "- Sign #1 of Kills (All games) at overworld 3 64 3");
        waitUntil(() -> I.plain(((Sign) world.getBlockAt(3, 64, 3).getState()).getSide(Side.FRONT).line(1)).contains("Alice"));
        Sign sign = (Sign) world.getBlockAt(3, 64, 3).getState();
        assertEquals("Alice", I.plain(sign.getSide(Side.FRONT).line(1)).strip());

        // Only a sneaking admin removes a top sign; the nearest hologram within 5 blocks is removed
        type("Bob break 3 64 3", "Alice break 3 64 3");
        server.clearOutput();
        type("sg leaderboard list");
        // Breaking without sneaking leaves the top sign registered.
        assertSeen("CONSOLE", "- Sign #1 of Kills (All games) at overworld 3 64 3");
        server.getPlayerExact("Alice").setSneaking(true);
        // From 20 64 20 the hologram at 0 65 0 is about 28.3 blocks away, too far to remove, while
        // from 1 64 1 it is about 1.7 blocks away.
        type("Alice break 3 64 3", "Alice move 20 64 20", "Alice /sg leaderboard remove", "Alice move 1 64 1",
                "Alice /sg leaderboard remove", "sg leaderboard list");
        assertSeen("Alice", "There is no leaderboard nearby.");
        assertSeen("Alice", "Leaderboard removed.");
        assertSeen("CONSOLE", "There are no leaderboards.");
        assertFalse(display.isValid());
        // The removed sign also leaves the saved sign list empty.
        assertTrue(Files.readString(dir.resolve("plugins/SurvivalGames/leaderboards.yml")).contains("signs: []"));
        assertNoErrors();
    }
}
