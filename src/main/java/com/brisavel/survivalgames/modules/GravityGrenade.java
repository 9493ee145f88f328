/*
 * Turns a tagged snowball into a gravity grenade. A shapeless recipe of snowball, TNT and ender
 * pearl makes the item, and its impact in a running enabled game calls explode. explode swaps
 * eligible blocks in a sphere for falling blocks and damages nearby living entities. A per-tick
 * task then pulls the blocks and entities toward the impact point for a fixed number of runs,
 * flings the blocks outward and stops itself. The constructor and removeRecipe share the recipe
 * key, so the registered recipe can be removed again.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * A snowball that, on impact, tears the surrounding blocks loose, damages
 * nearby living entities, pulls blocks and entities toward the impact
 * point and finally flings the blocks away.
 */
public class GravityGrenade extends GameModule implements Listener {

    public static final String MODULE = "gravity-grenade";

    /**
     * Number of task runs spent pulling. At one run per tick and the normal 20 ticks per second
     * this is about 1.5 seconds.
     */
    private static final int PULL_TICKS = 30;

    private final NamespacedKey recipeKey;

    public GravityGrenade(SurvivalGames plugin) {
        super(plugin, MODULE);
        recipeKey = new NamespacedKey(plugin, "gravity_grenade");
        // The recipe is registered once, at construction, and only if the "enabled" flag reads
        // true at that moment.
        if (config().getBoolean("enabled")) {
            var recipe = new ShapelessRecipe(recipeKey, createItem());
            recipe.addIngredient(Material.SNOWBALL);
            recipe.addIngredient(Material.TNT);
            recipe.addIngredient(Material.ENDER_PEARL);
            Bukkit.addRecipe(recipe);
        }
    }

    public void removeRecipe() {
        Bukkit.removeRecipe(recipeKey);
    }

    public static ItemStack createItem() {
        // onHit checks for the "gravity_grenade" tag through Items.is, so only items made here act
        // as grenades.
        return Items.create(Material.SNOWBALL,
                I.i18n(LangText.ITEM_GRAVITY_GRENADE),
                I.itemLines(LangText.ITEM_GRAVITY_GRENADE_LORE),
                "gravity_grenade");
    }

    @EventHandler
    public void onHit(ProjectileHitEvent e) {
        if (!(e.getEntity() instanceof Snowball snowball)
                || !Items.is(snowball.getItem(), "gravity_grenade"))
            return;
        Game game = plugin.getGameManager().getGame(snowball.getWorld());
        if (!isEnabled(game) || game.getState() != GameState.RUNNING)
            return;

        // A block hit centers the blast on the middle of that block. An entity hit uses the
        // snowball's own position.
        Location center = e.getHitBlock() != null
                ? e.getHitBlock().getLocation().add(0.5, 0.5, 0.5)
                : snowball.getLocation();
        plugin.getUsageStats().used(UsageStats.Feature.GRAVITY_GRENADE);
        // The shooter is passed on only when it is a player, so the damage can be credited to
        // them.
        explode(center, snowball.getShooter() instanceof Player shooter ? shooter : null);
    }

    public void explode(Location center, @Nullable Player thrower) {
        var world = center.getWorld();
        // Keeps the configured radius between 1 and 8, so 12 becomes 8 and 0 becomes 1. This
        // bounds the sphere scan to at most 17 blocks per axis.
        int radius = Math.clamp(config().getInt("radius"), 1, 8);
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.5f);
        world.spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);

        // Replace the blocks with falling blocks so they can be moved around.
        var blocks = new ArrayList<FallingBlock>();
        for (var block : getBlocks(center, radius)) {
            // The block data must be read before the block becomes air, or the falling block would
            // copy air.
            var data = block.getBlockData();
            // Hands the block to the plugin's replays before it is altered.
            plugin.getReplays().block(block);
            block.setType(Material.AIR);
            // Spawns at the block's bottom center, and the consumer sets the data before the
            // entity enters the world. The falling block drops an item if it breaks instead of
            // landing, and it never hurts entities.
            blocks.add(world.spawn(block.getLocation().add(0.5, 0, 0.5), FallingBlock.class, falling -> {
                falling.setBlockData(data);
                falling.setDropItem(true);
                falling.setHurtEntities(false);
            }));
        }

        var entities = new ArrayList<LivingEntity>();
        // getNearbyEntities takes half-extents, so the box reaches twice the radius from the
        // center on each axis, wider than the block sphere.
        for (var entity : world.getNearbyEntities(center, radius * 2d, radius * 2d, radius * 2d)) {
            // Non-living entities and invulnerable players are neither damaged nor pulled.
            if (!(entity instanceof LivingEntity living)
                    || (entity instanceof Player player && player.isInvulnerable()))
                continue;
            entities.add(living);
            // Each collected entity takes 4 damage, credited to the thrower when one is known.
            if (thrower != null)
                living.damage(4d, thrower);
            else
                living.damage(4d);
        }

        new BukkitRunnable() {
            private int ticks;

            @Override
            public void run() {
                // Because of the post-increment, runs 0 to 29 pull and the 31st run flings and
                // cancels. Blocks move at 0.4 blocks per tick and entities at 0.25.
                if (ticks++ < PULL_TICKS) {
                    // Pull phase: everything is drawn toward the center.
                    blocks.forEach(block -> pull(block, center, 0.4));
                    entities.forEach(entity -> pull(entity, center, 0.25));
                    return;
                }
                // Each block gets a random sideways push in [-1, 1) on x and z and an upward push
                // in [0.4, 1), so the blocks scatter up and out.
                blocks.forEach(block -> {
                    var random = ThreadLocalRandom.current();
                    block.setVelocity(new Vector(
                            random.nextDouble(-1, 1), random.nextDouble(0.4, 1), random.nextDouble(-1, 1)));
                });
                world.playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 1f);
                // Stops the timer after the single fling run.
                cancel();
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    private static void pull(Entity entity, Location center, double speed) {
        // Skips falling blocks that have landed or broken and entities that died or left.
        if (!entity.isValid())
            return;
        var delta = center.toVector().subtract(entity.getLocation().toVector());
        // Within half a block (0.25 squared distance) the entity is stopped. This avoids
        // overshooting the center and normalising a zero vector.
        if (delta.lengthSquared() < 0.25) {
            entity.setVelocity(new Vector());
            return;
        }
        // The velocity is replaced, not added to, so each tick sets a fixed speed toward the
        // center whatever the previous motion was.
        entity.setVelocity(delta.normalize().multiply(speed));
    }

    private static List<Block> getBlocks(Location center, int radius) {
        var blocks = new ArrayList<Block>();
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int y = cy - radius; y <= cy + radius; y++)
                for (int z = cz - radius; z <= cz + radius; z++) {
                    int dx = x - cx, dy = y - cy, dz = z - cz;
                    // Keeps only positions inside the sphere. With radius 2, offset (1,1,1) gives
                    // 3 and is kept, while (2,1,0) gives 5 and is skipped.
                    if (dx * dx + dy * dy + dz * dz > radius * radius)
                        continue;
                    var block = center.getWorld().getBlockAt(x, y, z);
                    var type = block.getType();
                    // Air, liquids, blocks with negative hardness, obsidian and tile-state blocks
                    // such as containers stay in place. getState(false) checks the type without
                    // taking a snapshot.
                    if (type.isAir() || block.isLiquid() || type.getHardness() < 0
                            || type == Material.OBSIDIAN || block.getState(false) instanceof TileState)
                        continue;
                    blocks.add(block);
                }
        return blocks;
    }

}
