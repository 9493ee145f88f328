/*
 * Plays a UHC round at the console of the running test server. begin sets the UHC settings,
 * creates arena u1 with a generated world, waits for its game, brings three players in and waits
 * out the start. The tests check pregeneration, the scatter, the final heal, the head dropped by a
 * killed player, the cutclean and timber scenarios, golden heads and the blocking of portals, and
 * a round played without scenarios.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.brisavel.survivalgames.ServerTest;

/**
 * Job 16: a UHC round with its scenarios, golden heads, pregeneration, scatter, final heal and no
 * portals, played at the console.
 */
class UhcTest extends ServerTest {

    /** A UHC arena u1 (generated world) with Alice (op), Bob and Carl, begun without grace. */
    private void begin(String scenarios) {
        // grace-period 0 lets hits count at once, final-heal 1 brings the heal within the waits
        // below, and lobby-countdown 1 starts the round quickly.
        type("sg settings uhc grace-period 0", "sg settings uhc final-heal 1", "sg settings uhc lobby-countdown 1",
                "sg settings uhc scenarios " + scenarios, "sg arena create u1 --type uhc", "sg arena u1 creategame");
        // The game is only used after the console reports it created, which comes once the world
        // has been generated.
        waitUntil(() -> server.seen("CONSOLE").stream().anyMatch(line -> line.contains("Game created")));
        // wait 15 covers the countdown and the scatter before the start is checked.
        type("join Alice op", "join Bob", "join Carl", "Alice /sg join u1", "Bob /sg join u1", "Carl /sg join u1", "wait 15");
        assertSeen("Alice", "The game has started!");
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    private List<Material> items(World world) {
        return world.getEntities().stream().filter(Item.class::isInstance)
                .map(item -> ((Item) item).getItemStack().getType()).toList();
    }

    @Test
    void roundScattersHealsAndDropsHeads() {
        begin("cutclean; timber");
        // 4225 is 65 × 65, a square of chunks.
        assertSeen("SurvivalGames/INFO", "Generated 4225 chunks of the world of arena 'u1'");
        assertSeen("Bob", "Scattering the players...");
        assertSeen("Bob", "Scenarios: cutclean, timber");
        Location alice = player("Alice").getLocation();
        Location bob = player("Bob").getLocation();
        // The scatter puts the players in u1's world at least 50 blocks apart.
        assertTrue(alice.getWorld().getName().contains("u1") && alice.distance(bob) >= 50, alice + " " + bob);

        type("Alice damage 6", "wait 50");
        // 20 minus 6 is 14, and health is still 14 after 50 seconds, so it does not come back
        // before the final heal.
        assertEquals(14.0, player("Alice").getHealth());
        type("wait 1");
        assertSeen("Carl", "Final heal in 10 seconds.");
        type("wait 10");
        assertSeen("Carl", "Everyone has been healed!");
        assertEquals(20.0, player("Alice").getHealth());

        type("Alice give DIAMOND_SWORD", "Alice hold 1", "Alice hit Bob", "Alice hit Bob", "Alice hit Bob");
        assertSeen("Carl", "Bob was killed by Alice.");
        // The killed player drops an item that is a head whose owning player is Bob.
        assertTrue(alice.getWorld().getEntities().stream().anyMatch(entity -> entity instanceof Item item
                && item.getItemStack().getItemMeta() instanceof SkullMeta skull
                && skull.getOwningPlayer() != null && "Bob".equals(skull.getOwningPlayer().getName())));
        assertNoErrors();
    }

    @Test
    void scenariosGoldenHeadsAndPortals() {
        begin("cutclean; timber");
        World world = player("Alice").getWorld();
        // Three logs, the top one offset diagonally, form a tree. With timber, breaking the bottom
        // log fells all three, and with cutclean the iron ore drops an ingot instead of raw iron.
        type("Alice place OAK_LOG 3 100 3", "Alice place OAK_LOG 3 101 3", "Alice place OAK_LOG 4 102 3",
                "Alice place IRON_ORE 6 100 6", "Alice break 3 100 3", "Alice break 6 100 6");
        assertEquals(Material.AIR, world.getBlockAt(4, 102, 3).getType());
        assertTrue(items(world).contains(Material.IRON_INGOT));
        assertFalse(items(world).contains(Material.RAW_IRON));

        // Eight gold ingots and a player head are crafted into a golden head. Eating it gives
        // Regeneration with amplifier 1, level II, for 200 ticks, 10 seconds.
        type("Alice give GOLD_INGOT 8", "Alice give PLAYER_HEAD", "Alice craft survivalgames:golden_head", "Alice hold 1", "Alice eat");
        PotionEffect regeneration = player("Alice").getActivePotionEffects().stream()
                .filter(effect -> effect.getType() == PotionEffectType.REGENERATION).findFirst().orElseThrow();
        assertEquals(1, regeneration.getAmplifier());
        assertEquals(200, regeneration.getDuration());

        Location at = player("Bob").getLocation();
        // The portal event is built and fired directly through the plugin manager, so no real
        // portal is needed to see the plugin cancel it.
        PlayerPortalEvent portal = new PlayerPortalEvent(player("Bob"), at, at.clone().add(0, 0, 8));
        server.getPluginManager().callEvent(portal);
        assertTrue(portal.isCancelled());
        assertSeen("Bob", "Portals are disabled in UHC.");
        assertNoErrors();
    }

    @Test
    void withoutScenariosLogsFallAloneAndOresStayRaw() {
        // - passes no scenarios, so logs fall one at a time and ores drop raw.
        begin("-");
        World world = player("Alice").getWorld();
        type("Alice place OAK_LOG 3 100 3", "Alice place OAK_LOG 3 101 3", "Alice place IRON_ORE 6 100 6",
                "Alice break 3 100 3", "Alice break 6 100 6");
        assertEquals(Material.OAK_LOG, world.getBlockAt(3, 101, 3).getType());
        assertTrue(items(world).contains(Material.RAW_IRON));
        assertFalse(server.seen("Alice").stream().anyMatch(line -> line.contains("Scenarios:")));
    }
}
