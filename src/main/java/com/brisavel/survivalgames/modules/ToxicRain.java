/*
 * Makes some rain in game worlds toxic. A world in the toxic set loses its place there when rain
 * stops, when a new weather change rolls no toxic rain, or when its game ends. On each weather
 * change in a game world, the rain becomes toxic only if rain starts while the game is RUNNING
 * with the module enabled and a roll passes the configured percent chance; any other change clears
 * it. A timer every 40 ticks, about two seconds, hurts players in survival or adventure mode who
 * stand under the open sky. It never hurts a player whose health is not above the configured
 * damage plus one.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.WeatherChangeEvent;

/** Rain in a running game may be toxic: players under the open sky lose health, but survive. */
public class ToxicRain extends GameModule implements Listener {

    public static final String MODULE = "toxic-rain";

    /**
     * Worlds that currently have toxic rain; setToxic adds and removes them, and damageAll drops
     * worlds without a game.
     */
    private final Set<World> toxic = new HashSet<>();

    public ToxicRain(SurvivalGames plugin) {
        super(plugin, MODULE);
        Bukkit.getScheduler().runTaskTimer(plugin, this::damageAll, 40L, 40L);
    }

    /** Switches the toxic rain of a game world and informs the people in it. */
    public void setToxic(World world, boolean toxic) {
        // add and remove report whether the set changed, so repeating the same state sends no
        // messages and records no usage.
        if (toxic ? !this.toxic.add(world) : !this.toxic.remove(world)) {
            return;
        }

        if (toxic) {
            plugin.getUsageStats().used(UsageStats.Feature.TOXIC_RAIN);
        }

        for (Player player : world.getPlayers()) {
            player.sendMessage(I.prefixed(player, toxic ? LangText.TOXIC_RAIN_STARTED : LangText.TOXIC_RAIN_STOPPED));
        }
    }

    /**
     * MONITOR with ignoreCancelled acts only on weather changes that will really happen. A chance
     * of 25 passes when nextInt(100), 0 to 99, is below 25, so one rain in four; 0 never passes
     * and 100 always does.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWeatherChange(WeatherChangeEvent e) {
        Game game = plugin.getGameManager().getGame(e.getWorld());
        if (game == null) {
            return;
        }

        boolean toxicRain = e.toWeatherState() && isEnabled(game) && game.getState() == GameState.RUNNING
                && ThreadLocalRandom.current().nextInt(100) < config().getInt("chance");

        setToxic(e.getWorld(), toxicRain);
    }

    private void damageAll() {
        toxic.removeIf(world -> plugin.getGameManager().getGame(world) == null);
        double damage = config().getDouble("damage");

        for (World world : toxic) {
            Game game = plugin.getGameManager().getGame(world);
            // Stays in the set while the game is paused or the sky is clear, but deals no damage
            // then.
            if (game == null || !world.hasStorm() || game.getState() != GameState.RUNNING) {
                continue;
            }

            for (Player player : world.getPlayers()) {
                // With damage 2, a player at 3.5 health drops to at most 1.5, while one at 3 is
                // skipped, so this damage alone cannot kill.
                if ((player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)
                        && isUnderOpenSky(player.getLocation()) && player.getHealth() > damage + 1) {
                    player.damage(damage);
                }
            }
        }
    }

    /**
     * True when the highest block in the column is at or below the block of the player's feet. A
     * player on the top block at Y 64 stands in Y 65 and counts as exposed, while any roof above
     * puts the highest block higher.
     */
    private static boolean isUnderOpenSky(Location location) {
        return location.getWorld().getHighestBlockYAt(location) <= location.getBlockY();
    }

}
