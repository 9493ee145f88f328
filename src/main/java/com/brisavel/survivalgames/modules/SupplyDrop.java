/*
 * Runs timed supply drops per game, driven by tick and stop. Every "minutes" of running time,
 * announce picks a random dry spot near the arena centre and stores a Pending countdown as the
 * game's module data. Each later tick shows a particle column there until the countdown reaches
 * zero, and then land places and fills a chest. Landed chests go into a set shared by all games,
 * which isDrop reads and stop prunes. Reaching the final phase discards any pending drop without
 * landing it.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.jetbrains.annotations.Nullable;

/** Occasionally drops a chest with an extra supply stash somewhere on the map. */
public class SupplyDrop extends GameModule {

    public static final String MODULE = "supply-drop";

    /**
     * A drop waiting to land: the chest position and the tick calls left until it lands.
     */
    private static final class Pending {
        private final Location location;
        private int seconds;

        private Pending(Location location, int seconds) {
            this.location = location;
            this.seconds = seconds;
        }
    }

    /**
     * Chest blocks of landed drops in every game; entries leave only through stop.
     */
    private final Set<Block> drops = new HashSet<>();

    public SupplyDrop(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /** @return whether the given block is a supply drop chest. */
    public boolean isDrop(Block block) {
        return drops.contains(block);
    }

    /**
     * Landing is handled before the announce check, and it clears the module data first, so a new
     * drop can be announced in the same call that lands the old one. With minutes 5 the interval
     * is 300, and an announce happens whenever the running seconds are a multiple of 300 and
     * nothing is pending; 0 or a missing value means one minute.
     */
    @Override
    public void tick(Game game) {
        if (game.isFinalPhase()) {
            game.setModuleData(this, null);
            return;
        }

        Pending drop = game.getModuleData(this, Pending.class);
        if (drop != null) {
            // The counter drops before the test, so a warning of 10 lands on the tenth call after
            // the announce.
            if (--drop.seconds <= 0) {
                game.setModuleData(this, null);
                land(game, drop.location);
            } else {
                showMarker(drop.location);
            }
        }

        int interval = Math.max(1, config().getInt("minutes")) * 60;
        if (game.getRunningSeconds() % interval == 0 && game.getModuleData(this, Pending.class) == null) {
            announce(game);
        }
    }

    /**
     * Removes this game's chests and also those in worlds that no longer have a game.
     */
    @Override
    public void stop(Game game) {
        drops.removeIf(block -> {
            Game other = plugin.getGameManager().getGame(block.getWorld());
            return other == null || other == game;
        });
    }

    /** Announces an incoming supply drop and starts the countdown until it lands. */
    public void announce(Game game) {
        // Without a usable spot nothing is stored or announced, and the next multiple of the
        // interval tries again.
        Location location = findLocation(game);
        if (location == null) {
            return;
        }

        int warning = Math.max(1, config().getInt("warning"));
        game.setModuleData(this, new Pending(location, warning));

        game.broadcast(LangText.SUPPLY_DROP_INCOMING, location.getBlockX(), location.getBlockY(), location.getBlockZ(), warning);
        for (GamePlayer member : game.getMembers()) {
            member.getPlayer().playSound(member.getPlayer(), Sound.BLOCK_NOTE_BLOCK_BELL, 1, 1);
        }
    }

    @Nullable
    private Location findLocation(Game game) {
        World world = game.getWorld();
        Location center = game.getArena().getCenter(world);
        double radius = Math.max(1, config().getInt("radius"));
        double border = world.getWorldBorder().getSize() / 2 - 3; // not next to the border
        if (border > 0) {
            radius = Math.min(radius, border);
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 20; attempt++) { // uniform distribution over the circle
            double angle = random.nextDouble(2 * Math.PI);
            double distance = radius * Math.sqrt(random.nextDouble());
            int x = (int) Math.floor(center.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(center.getZ() + Math.sin(angle) * distance);

            Block ground = world.getHighestBlockAt(x, z);
            if (ground.isLiquid() || ground.getY() <= world.getMinHeight() || ground.getY() + 1 >= world.getMaxHeight()) {
                continue;
            }
            return ground.getRelative(0, 1, 0).getLocation();
        }

        return null;
    }

    /**
     * Draws 15 puffs of two firework particles, 2 blocks apart from the spot up to 28 blocks above
     * it, centred on the block.
     */
    private static void showMarker(Location location) {
        World world = location.getWorld();
        Location top = location.clone().add(0.5, 0, 0.5);
        for (int y = 0; y < 30; y += 2) {
            world.spawnParticle(Particle.FIREWORK, top.clone().add(0, y, 0), 2, 0.1, 0.5, 0.1, 0);
        }
    }

    private void land(Game game, Location location) {
        Block block = location.getBlock();
        // Called while the block still has its previous type, before it becomes a chest.
        plugin.getReplays().block(block);
        block.setType(Material.CHEST);

        // The supply is filled only if the placed block's state really is a chest.
        if (block.getState() instanceof Chest chest) {
            plugin.getLoot().fillSupply(chest.getBlockInventory());
        }

        drops.add(block);
        plugin.getUsageStats().used(UsageStats.Feature.SUPPLY_DROP);

        World world = location.getWorld();
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2, 1);
        world.spawnParticle(Particle.EXPLOSION, location.clone().add(0.5, 0.5, 0.5), 3);

        game.broadcast(LangText.SUPPLY_DROP_LANDED, location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

}
