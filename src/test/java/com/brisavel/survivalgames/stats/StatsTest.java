package com.brisavel.survivalgames.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Jobs 19, 21, 22 and 23: stats in stats.yml, achievements, seasons and leaderboards, after a game where
 * Alice kills Bob.
 */
class StatsTest extends ServerTest {

    /** Ticks (letting the stats worker answer) until the receiver was shown the text. */
    static void waitFor(StandInServer server, String receiver, String text) throws InterruptedException {
        for (int i = 0; i < 500 && server.seen(receiver).stream().noneMatch(line -> line.contains(text)); i++) {
            server.tick(1);
            Thread.sleep(10);
        }
        assertTrue(server.seen(receiver).stream().anyMatch(line -> line.contains(text)), () -> receiver + " didn't see " + text + " in " + server.output());
    }

    private void waitFor(String receiver, String text) throws InterruptedException {
        waitFor(server, receiver, text);
    }

    /** Sets keys of config.yml (key, value, key, value...) and reloads. */
    static void config(StandInServer server, Path dir, Object... keysAndValues) throws Exception {
        File file = dir.resolve("plugins/SurvivalGames/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < keysAndValues.length; i += 2) config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        config.save(file);
        server.console("sg reload");
    }

    /** An arena with two spawns; Alice (op) and Bob play it, and Alice kills Bob with a sword. */
    static void play(StandInServer server) throws InterruptedException {
        type(server, "join Alice op", "world minecraft:arena1", "sg arena create arena1", "Alice /sg arena arena1 edit",
                "Alice /sg arena arena1 spawn add", "Alice move 5 64 5", "Alice /sg arena arena1 spawn add",
                "Alice /sg arena save", "sg game arena1 create");
        waitFor(server, "CONSOLE", "Game created in arena1.");
        type(server, "join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 start --force", "wait 12",
                "wait 31", "Alice give NETHERITE_SWORD", "Alice hold 1", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob", "wait 12");
        waitFor(server, "Alice", "Alice won the game in arena1!");
    }

    private static void type(StandInServer server, String... lines) {
        for (String line : lines) server.console(line);
    }

    private static String plain(net.kyori.adventure.text.Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Test
    void statsTopAndMenusShowTheGame() throws Exception {
        play(server);
        type("sg stats Alice", "sg top kills", "Alice /sg", "Alice click 1");
        waitFor("Alice", "opened: Stats of Alice");
        type("Alice inventory", "Alice /sg", "Alice click 2");
        waitFor("Alice", "opened: Top: Wins");
        type("Alice inventory");
        assertSeen("server", "custom-name=#1 Alice, lore=[Wins: 1]");
        assertSeen("CONSOLE", "Survival Games: games 1, wins 1, kills 1, deaths 0, K/D 1.00");
        assertSeen("CONSOLE", "Rating: 1016");
        assertSeen("CONSOLE", "#1 Alice 1");
        assertSeen("server", "custom-name=Survival Games, lore=[Games: 1, Wins: 1, Kills: 1, Deaths: 0, K/D: 1.00, Rating: 1016]");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(dir.resolve("plugins/SurvivalGames/stats.yml").toFile());
        String bob = server.getPlayerExact("Bob").getUniqueId().toString();
        assertEquals(1, file.getInt(bob + ".survival-games.deaths"));
        assertEquals(-16, file.getInt(bob + ".survival-games.rating"));
        assertNoErrors();
    }

    @Test
    void statsCommandsRefuseUnknownNamesAndDisabledStats() throws Exception {
        type("sg top", "sg top bogus", "sg top wins chess", "sg stats Nobody", "sg achievements");
        waitFor("CONSOLE", "There are no stats for Wins yet.");
        assertSeen("CONSOLE", "Unknown stat bogus. Stats: games, wins, kills, deaths, rating");
        assertSeen("CONSOLE", "Unknown game type chess.");
        waitFor("CONSOLE", "No stats found.");
        assertSeen("CONSOLE", "Only players can do this.");
        config(server, dir, "stats.enabled", false);
        server.clearOutput();
        type("sg stats Alice", "sg top", "sg achievements Alice", "sg season", "join Alice op", "Alice /sg leaderboard create wins");
        assertEquals(5, server.seen("CONSOLE").stream().filter(line -> line.contains("Stats are disabled.")).count()
                + server.seen("Alice").stream().filter(line -> line.contains("Stats are disabled.")).count(), server.output()::toString);
        assertNoErrors();
    }

    @Test
    void achievementsUnlockPayAndShow() throws Exception {
        type("plugin Vault");
        config(server, dir, "stats.achievements.money", 10);
        play(server);
        type("sg achievements Alice", "Alice /sg achievements");
        waitFor("Alice", "opened: Achievements (5/17)");
        for (String unlocked : new String[]{"Newcomer", "First Kill", "First Victory", "First Blood", "Naked"}) {
            assertSeen("Alice", "Achievement unlocked: " + unlocked);
            assertSeen("CONSOLE", "✔ " + unlocked);
        }
        assertSeen("CONSOLE", "✘ Champion - Win 10 games. (1/10)");
        type("eco Alice", "eco Bob");
        assertSeen("Vault", "Alice has $50.00");
        assertSeen("Vault", "Bob has $10.00");
        config(server, dir, "stats.achievements.enabled", false);
        type("sg achievements Alice");
        assertSeen("CONSOLE", "Achievements are disabled.");
        assertNoErrors();
    }

    @Test
    void seasonEndArchivesRewardsAndResets() throws Exception {
        // The reward runs at the console; an unknown stat for /sg top echoes the placeholders back
        config(server, dir, "stats.seasons.rewards.2", List.of("sg top place{place}-{player}-{value}-season{season}"));
        play(server);
        type("sg season end");
        assertSeen("CONSOLE", "This ends season 1 and resets: games, wins, kills, deaths, rating.");
        type("sg season end --confirm");
        waitFor("Bob", "Season 1 has ended! Winner: Alice. Season 2 begins now.");
        assertSeen("CONSOLE", "Unknown stat place2-Bob-984-season1.");
        type("sg stats Alice", "sg season", "sg season 1", "sg season 7");
        waitFor("CONSOLE", "Survival Games: games 0, wins 0, kills 0, deaths 0");
        for (String line : new String[]{"Season 2 (Rating):", "Past seasons: [1]", "#1 Alice 1016", "#2 Bob 984", "Season 7 does not exist."}) {
            assertSeen("CONSOLE", line);
        }
        assertEquals(2, YamlConfiguration.loadConfiguration(dir.resolve("plugins/SurvivalGames/seasons.yml").toFile()).getInt("current"));
        assertNoErrors();
    }

    @Test
    void leaderboardHologramsAndTopSigns() throws Exception {
        play(server);
        World world = server.getWorld("overworld");
        type("Alice move 0 64 0", "Alice /sg leaderboard create kills", "Alice /sg leaderboard create bogus", "wait 6");
        assertSeen("Alice", "Leaderboard Kills (All games) created.");
        assertSeen("Alice", "Unknown stat bogus.");
        waitFor("Alice", "Leaderboard Kills (All games) created.");
        TextDisplay display = (TextDisplay) world.getEntities().stream().filter(TextDisplay.class::isInstance).findFirst().orElseThrow();
        for (int i = 0; i < 300 && !plain(display.text()).contains("Alice"); i++) {
            server.tick(1);
            Thread.sleep(10);
        }
        assertTrue(plain(display.text()).contains("#1 Alice 1"), plain(display.text()));

        type("setblock minecraft:overworld 3 64 3 OAK_SIGN", "Bob sign 3 64 3 [sgtop]|kills|1|",
                "Alice sign 3 64 3 [sgtop]|kills|1|", "sg leaderboard list");
        waitFor("Alice", "Top sign for rank 1 of Kills (All games) created.");
        assertSeen("CONSOLE", "- Kills (All games) at overworld 0 65 0");
        assertSeen("CONSOLE", "- Sign #1 of Kills (All games) at overworld 3 64 3");
        Sign sign = (Sign) world.getBlockAt(3, 64, 3).getState();
        for (int i = 0; i < 300 && !plain(sign.getSide(Side.FRONT).line(1)).contains("Alice"); i++) {
            server.tick(1);
            Thread.sleep(10);
            sign = (Sign) world.getBlockAt(3, 64, 3).getState();
        }
        assertEquals("Alice", plain(sign.getSide(Side.FRONT).line(1)).strip());

        // Only a sneaking admin removes a top sign; the nearest hologram within 5 blocks is removed
        type("Bob break 3 64 3", "Alice break 3 64 3");
        server.clearOutput();
        type("sg leaderboard list");
        assertSeen("CONSOLE", "- Sign #1 of Kills (All games) at overworld 3 64 3");
        server.getPlayerExact("Alice").setSneaking(true);
        type("Alice break 3 64 3", "Alice move 20 64 20", "Alice /sg leaderboard remove", "Alice move 1 64 1",
                "Alice /sg leaderboard remove", "sg leaderboard list");
        assertSeen("Alice", "There is no leaderboard nearby.");
        assertSeen("Alice", "Leaderboard removed.");
        assertSeen("CONSOLE", "There are no leaderboards.");
        assertFalse(display.isValid());
        assertTrue(Files.readString(dir.resolve("plugins/SurvivalGames/leaderboards.yml")).contains("signs: []"));
        assertNoErrors();
    }
}
