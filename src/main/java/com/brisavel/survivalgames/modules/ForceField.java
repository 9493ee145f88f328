/*
 * Keeps players and projectiles inside the square world border of running games where the module
 * is enabled and the border size is above zero. The launch listener collects projectiles into a
 * set. A task started in the constructor walks that set every tick, drops finished projectiles and
 * reverses the velocity axis that would carry each remaining one across the border. A player move
 * from inside to outside is undone, the player is knocked back toward the border center and may
 * take configured damage. Both kinds of bounce share one sound and particle effect.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * Bounces players and projectiles off the world border of a running game.
 * Players are stopped and pushed back inward, projectiles are reflected
 * when their next position would cross the border.
 */
public class ForceField extends GameModule implements Listener {

    public static final String MODULE = "force-field";

    /**
     * Projectiles launched into a bordered running game. It is a concurrent key set, so the tick
     * task can remove entries through its iterator while launches keep adding new ones.
     */
    private final Set<Projectile> projectiles = ConcurrentHashMap.newKeySet();

    public ForceField(SurvivalGames plugin) {
        super(plugin, MODULE);
        // Runs update on the main thread every tick, starting one tick after construction.
        Bukkit.getScheduler().runTaskTimer(plugin, this::update, 1L, 1L);
    }

    /**
     * Returns null unless the entity's game is running and this module is enabled for it, so
     * callers treat null as "ignore".
     */
    private @Nullable Game getGame(Entity entity) {
        Game game = plugin.getGameManager().getGame(entity.getWorld());
        return game != null && game.getState() == GameState.RUNNING
                && isEnabled(game) ? game : null;
    }

    private static boolean hasBorder(Game game) {
        return game.getBorderSize() > 0;
    }

    /**
     * With MONITOR and ignoreCancelled, only launches that actually went through are tracked, and
     * only if the game already has a border at launch.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        var game = getGame(e.getEntity());
        if (game != null && hasBorder(game))
            projectiles.add(e.getEntity());
    }

    /**
     * A projectile leaves the set once it is invalid, its world has no running enabled game, or it
     * lies on the ground. Otherwise it is checked every tick while the border size stays positive.
     */
    private void update() {
        Iterator<Projectile> it = projectiles.iterator();
        while (it.hasNext()) {
            var projectile = it.next();
            Game game = projectile.isValid() ? getGame(projectile) : null;
            if (game == null || projectile.isOnGround()) {
                it.remove();
                continue;
            }
            if (hasBorder(game))
                reflect(projectile);
        }
    }

    /**
     * Reflects the projectile when its next position would leave the border.
     *
     * @return if the projectile bounced
     */
    public boolean reflect(Projectile projectile) {
        WorldBorder border = projectile.getWorld().getWorldBorder();
        Location location = projectile.getLocation();
        Vector velocity = projectile.getVelocity();
        // Looks one tick ahead: velocity is in blocks per tick, so location plus velocity is next
        // tick's position.
        Location next = location.clone().add(velocity);
        double radius = border.getSize() / 2d;
        Location center = border.getCenter();

        // An axis bounces only if the next position is at or beyond the half-size and the motion
        // points outward. With center x 0 and size 100 the radius is 50. At x 49 with velocity 2,
        // next is 51, so the velocity becomes -2. At x 52 moving -2, next is 50, but the motion is
        // inward, so it is left alone.
        boolean x = Math.abs(next.getX() - center.getX()) >= radius
                && Math.signum(velocity.getX()) == Math.signum(next.getX() - center.getX());
        boolean z = Math.abs(next.getZ() - center.getZ()) >= radius
                && Math.signum(velocity.getZ()) == Math.signum(next.getZ() - center.getZ());
        if (!x && !z)
            return false;
        if (x)
            velocity.setX(-velocity.getX());
        if (z)
            velocity.setZ(-velocity.getZ());
        // Both axes flip together when the projectile heads into a corner.
        projectile.setVelocity(velocity);

        effect(location);
        plugin.getUsageStats().used(UsageStats.Feature.FORCE_FIELD);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // Head rotation alone never triggers a bounce.
        if (!e.hasChangedPosition())
            return;
        Player player = e.getPlayer();
        // Creative and spectator game modes pass through the border freely.
        if (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE)
            return;
        GamePlayer user = plugin.getUser(player);
        Game game = user.getGame();
        if (game == null || user.isSpectator()
                || game.getState() != GameState.RUNNING || !isEnabled(game)
                || !hasBorder(game))
            return;

        WorldBorder border = player.getWorld().getWorldBorder();
        // Only bounce players who are not already outside.
        if (!isInside(border, e.getFrom()) || isInside(border, e.getTo()))
            return;

        // Setting the destination back to the start keeps the player inside without cancelling the
        // event.
        e.setTo(e.getFrom());
        // Horizontal direction toward the border center. With the center at 0,0 and a start at x
        // 49, z 0, this gives (-49, 0, 0), which becomes (-0.8, 0.3, 0) with a small upward hop.
        Vector back = border.getCenter().toVector().subtract(e.getFrom().toVector()).setY(0);
        // At the exact center the vector is zero and cannot be normalised, so no knockback is
        // applied.
        if (back.lengthSquared() > 0)
            player.setVelocity(back.normalize().multiply(0.8).setY(0.3));
        // A missing "damage" key reads as 0, which deals no damage.
        double damage = config().getDouble("damage");
        if (damage > 0)
            player.damage(damage);
        effect(e.getFrom());
    }

    /**
     * Treats the border as a square around its center. A point exactly at the half-size counts as
     * outside because the comparison is strict.
     */
    private static boolean isInside(WorldBorder border, Location location) {
        double radius = border.getSize() / 2d;
        Location center = border.getCenter();
        return Math.abs(location.getX() - center.getX()) < radius
                && Math.abs(location.getZ() - center.getZ()) < radius;
    }

    private static void effect(Location location) {
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_DEACTIVATE, 1f, 2f);
        // A runtime exception from spawning particles is swallowed, so the bounce still completes
        // after the sound.
        try {
            location.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                    location, 20, 0.3, 0.3, 0.3, 0.1);
        } catch (RuntimeException ignored) {
        }
    }

}
