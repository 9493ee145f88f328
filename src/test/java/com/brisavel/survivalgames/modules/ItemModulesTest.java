/*
 * Tests the item modules in running games. startGame writes a config turning on the five modules
 * for survival-games and varo games, adds any module options given, restarts, and builds arena1 on
 * a 5×5 stone floor. It then starts a game with Alice and Bob, skipping the grace period. The
 * tests craft or receive module items through typed commands and check inventories, blocks, health
 * and messages.
 */
package com.brisavel.survivalgames.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.brisavel.survivalgames.ServerTest;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Jobs 29-33: backpack, gravity grenade, tracker, supply drop and force field in a running game.
 */
class ItemModulesTest extends ServerTest {

    /**
     * Sets module options (path under modules, YAML value) with the modules of jobs 29-33 on, restarts the server,
     * and starts a game of the type (survival-games, varo) of Alice and Bob on a 5×5 floor in arena1, without grace
     * period.
     */
    private void startGame(String type, String... options) throws Exception {
        // writeConfig takes a flat list of alternating paths and values, so each module adds two
        // pairs: enabled and the game types it applies to.
        List<Object> keys = new ArrayList<>();
        for (String module : new String[]{"backpack", "gravity-grenade", "tracker", "supply-drop", "force-field"}) {
            keys.addAll(List.of("modules." + module + ".enabled", true, "modules." + module + ".games", List.of("survival-games", "varo")));
        }
        // Options come in path and value pairs. Each value is parsed as YAML, so "1" becomes a
        // number. The cast keeps List.of typed as Object.
        for (int i = 0; i < options.length; i += 2) keys.addAll(List.of("modules." + options[i], (Object) new Yaml().load(options[i + 1])));
        writeConfig(keys.toArray());
        restart();
        List<String> lines = new ArrayList<>(List.of("world minecraft:arena1"));
        // The floor covers x and z from -2 to 2 at y 63, which is 25 stone blocks.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) lines.add("setblock arena1 " + x + " 63 " + z + " stone");
        lines.addAll(List.of("sg arena create arena1 --type " + type, "join Admin op", "Admin /sg arena arena1 edit",
                "Admin /sg arena arena1 spawn add", "Admin /sg arena arena1 spawn add", "Admin /sg arena save", "sg game arena1 create"));
        type(lines.toArray(String[]::new));
        // The test polls until the console reports the game, because players can only join once it
        // exists.
        waitUntil(() -> server.seen("CONSOLE").stream().anyMatch(line -> line.contains("Game created in arena1.")));
        type("join Alice", "join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 quell no-grace",
                "sg game arena1 start --force", "wait 12");
    }

    @Test
    void backpackKeepsItemsBetweenOpenings() throws Exception {
        startGame("survival-games");
        // After the craft, the backpack sits in slot 1, which hold selects before use opens it.
        type("Alice give leather 7", "Alice give chest", "Alice give diamond", "Alice craft survivalgames:backpack",
                "Alice give diamond 3", "Alice hold 1", "Alice use");
        assertSeen("Alice", "opened: Backpack");
        type("Alice click 56 shift", "Alice close", "Alice use");
        // After closing and reopening, the backpack's first slot still holds the 3 diamonds moved
        // in by the shift-click.
        assertEquals(ItemStack.of(Material.DIAMOND, 3), server.getPlayerExact("Alice").getOpenInventory().getTopInventory().getItem(0));
        assertNoErrors();
    }

    @Test
    void backpackOnlyOpensInGameAndIsNeverPlaced() throws Exception {
        startGame("survival-games");
        type("Alice give leather 7", "Alice give chest", "Alice give diamond", "Alice craft survivalgames:backpack",
                "Alice hold 1", "Alice place chest 0 64 2");
        // Placing the held backpack puts no chest in the world.
        assertEquals(Material.AIR, server.getPlayerExact("Bob").getWorld().getBlockAt(0, 64, 2).getType());
        type("sg game arena1 stop", "Alice give leather 7", "Alice give chest", "Alice give diamond", "Alice craft survivalgames:backpack",
                "Alice hold 0", "Alice use");
        // After the game is stopped, a newly crafted backpack refuses to open.
        assertSeen("Alice", "You can only open your backpack during a game.");
    }

    @Test
    void varoTeamBackpackSurvivesARestart() throws Exception {
        startGame("varo");
        String[] craft = {"Alice give leather 7", "Alice give chest", "Alice give diamond", "Alice craft survivalgames:backpack",
            "Alice hold 1", "Alice use"};
        type(craft);
        type("Alice give diamond 3", "Alice click 56 shift", "Alice close");
        // In a Varo, the backpack contents must survive the server restart.
        restart();
        type("join Alice", "Alice /sg join arena1", "wait 1");
        type(craft);
        // Crafting and opening a new backpack after the restart shows the stored diamonds, so the
        // contents belong to the team rather than to a single item.
        assertEquals(ItemStack.of(Material.DIAMOND, 3), server.getPlayerExact("Alice").getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void gravityGrenadeTearsUpTheGroundAndHurtsPlayersNear() throws Exception {
        startGame("survival-games", "gravity-grenade.radius", "1");
        type("Alice give snowball", "Alice give tnt", "Alice give ender_pearl", "Alice craft survivalgames:gravity_grenade",
                "Alice hold 1", "Alice use", "wait 2");
        // With radius 1, the stone under the centre of the floor is gone.
        assertEquals(Material.AIR, server.getPlayerExact("Bob").getWorld().getBlockAt(0, 63, 0).getType());
        // Bob is left with 16 health, 4 below full.
        assertEquals(16.0, server.getPlayerExact("Bob").getHealth());
        assertNoErrors();
    }

    @Test
    void trackerShowsTheNearestEnemy() throws Exception {
        startGame("survival-games");
        assertSeen("Alice", "You received a tracker.");
        type("Bob move 2 64 2", "wait 1");
        // Bob stands at 2 64 2, which the tracker reports as 2 blocks away.
        assertSeen("Alice", "action bar: Nearest: Bob (2 blocks)");
    }

    @Test
    void supplyDropIsAnnouncedAndLandsAsAFilledChest() throws Exception {
        // A drop after 1 minute, a warning 5 seconds before it, and a drop radius of 1.
        startGame("survival-games", "supply-drop.minutes", "1", "supply-drop.warning", "5", "supply-drop.radius", "1");
        type("wait 60");
        assertSeen("Alice", "in 5 seconds!");
        type("wait 6");
        assertSeen("Bob", "The supply drop has landed at");
        String[] at = server.seen("Bob").stream().filter(line -> line.contains("has landed")).findFirst().orElseThrow()
                .replaceAll(".*at (-?\\d+ -?\\d+ -?\\d+)!.*", "$1").split(" ");
        Block block = server.getPlayerExact("Bob").getWorld()
                .getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
        // The block at those coordinates must be a chest with at least one non-empty item stack.
        assertTrue(block.getState() instanceof Chest chest
                && Arrays.stream(chest.getBlockInventory().getContents()).anyMatch(item -> item != null && !item.isEmpty()));
        assertNoErrors();
    }

    @Test
    void forceFieldStopsPlayersAtTheBorder() throws Exception {
        startGame("survival-games", "force-field.damage", "2");
        // The force field lets Bob move to x 149 but not to 152, so he stays at 149 and loses 2
        // health, leaving 18.
        type("Bob move 149 64 0", "Bob move 152 64 0");
        assertEquals(149, server.getPlayerExact("Bob").getLocation().getBlockX());
        assertEquals(18.0, server.getPlayerExact("Bob").getHealth());
    }
}
