package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.integrations.EconomySupport;
import com.brisavel.survivalgames.lib.Items;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Rewards for a round's winners: the economy bonus, the commands configured for it, and celebration fireworks.
 */
public final class Rewards {

	/**
	 * "[30s] say hi" runs "say hi" after 30 seconds. The delay must be the very first thing in the
	 * resolved line.
	 */
	private static final Pattern DELAY = Pattern.compile("^\\[(\\d+)s]\\s*(.+)$");
	private static final int FIREWORK_SECONDS = 5;
	private static final String FIREWORK = "reward_firework";

	private Rewards() {
		// static helpers
	}

	/**
	 * Hands one participant a round's bonus and runs the commands configured for it.
	 *
	 * @param plugin the running plugin
	 * @param game the finished round
	 * @param id who won
	 * @param name who won, at the time of winning
	 * @param reward the bonus to hand out
	 */
	static void give(SurvivalGames plugin, Game game, UUID id, String name, EconomySupport.Reward reward) {
		plugin.getEconomySupport().reward(id, reward);
		List<String> commands = plugin.getFileManager().getConfigFile().getData().getStringList("rewards.commands." + reward.getKey());
		dispatch(plugin, commands, Map.of("{player}", name, "{uuid}", id.toString(), "{arena}", game.getArena().getName(), "{type}", game.getType().getKey()));
	}

	/**
	 * Runs a list of reward commands as the console, resolving placeholders and optional [Ns] start delays.
	 *
	 * @param plugin the running plugin
	 * @param commands the configured commands
	 * @param placeholders the values to resolve per command
	 */
	public static void dispatch(SurvivalGames plugin, List<String> commands, Map<String, String> placeholders) {
		// Placeholders are resolved before the delay is read, so a placeholder value could itself
		// supply a delay prefix.
		for (String command : commands) {
			String line = command;
			for (Map.Entry<String, String> entry : placeholders.entrySet())
				line = line.replace(entry.getKey(), entry.getValue());
			Matcher matcher = DELAY.matcher(line);
			if (matcher.matches()) {
				String delayed = matcher.group(2);
				// 20 ticks make one second, so "[5s]" waits 100 ticks. Digits too long for an int
				// make parseInt throw here.
				Bukkit.getScheduler().runTaskLater(plugin, () -> dispatch(delayed), 20L * Integer.parseInt(matcher.group(1)));
			} else dispatch(line);
		}
	}

	private static void dispatch(String command) {
		// One leading slash is stripped because console commands are given without it.
		String line = command.startsWith("/") ? command.substring(1) : command;
		try {
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
		} catch (RuntimeException error) {
			Debug.warn("Couldn't run the reward command '" + line + "'", error);
		}
	}

	/**
	 * Sets off fireworks around the online winners still in the game's world, once a second for a few seconds.
	 *
	 * @param plugin the running plugin, to run the effect
	 * @param game the finished round, for its world and the toggle
	 * @param winners who won
	 * @param teamColor the color of the fireworks
	 */
	static void fireworks(SurvivalGames plugin, Game game, Collection<Player> winners, TextColor teamColor) {
		if (winners.isEmpty() || !game.settings().getBoolean("fireworks", true)) return;
		Color color = Color.fromRGB(teamColor.value());
		UUID world = game.getWorld().getUID();
		// The task and the counter live in one-element arrays so the lambda can change them and
		// can cancel its own task.
		BukkitTask[] task = new BukkitTask[1];
		int[] elapsed = {0};
		task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
			// Runs at tick 0 and then each second. The sixth run cancels, giving five bursts. It
			// also stops early once the world is unloaded.
			if (++elapsed[0] > FIREWORK_SECONDS || Bukkit.getWorld(world) == null) {
				task[0].cancel();
				return;
			}
			for (Player player : winners) {
				if (!player.isOnline() || !player.getWorld().getUID().equals(world)) continue;
				ThreadLocalRandom random = ThreadLocalRandom.current();
				Location spawn = player.getLocation().add(random.nextDouble(-3, 3), 1, random.nextDouble(-3, 3));
				player.getWorld().spawn(spawn, Firework.class, firework -> {
					FireworkMeta meta = firework.getFireworkMeta();
					meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.values()[random.nextInt(FireworkEffect.Type.values().length)])
							.withColor(color, Color.WHITE).withFade(Color.YELLOW)
							.flicker(random.nextBoolean()).trail(true).build());
					meta.setPower(1);
					firework.setFireworkMeta(meta);
					// The tag marks the firework so isRewardFirework can tell it apart from other
					// fireworks.
					firework.getPersistentDataContainer().set(Items.key(FIREWORK), PersistentDataType.BOOLEAN, true);
				});
			}
		}, 0L, 20L);
	}

	/**
	 * Flares a one-off firework burst at a location.
	 *
	 * @param location where the burst opens
	 * @param effect the look of the burst
	 */
	public static void burst(Location location, FireworkEffect effect) {
		location.getWorld().spawn(location, Firework.class, firework -> {
			FireworkMeta meta = firework.getFireworkMeta();
			meta.addEffect(effect);
			// Power 0 together with detonate() makes the burst open at once at the given location.
			meta.setPower(0);
			firework.setFireworkMeta(meta);
			firework.getPersistentDataContainer().set(Items.key(FIREWORK), PersistentDataType.BOOLEAN, true);
		}).detonate();
	}

	/**
	 * Whether an entity is a celebration firework spawned here.
	 *
	 * @param entity the entity to check
	 * @return true for the plugin's own celebration fireworks
	 */
	public static boolean isRewardFirework(Entity entity) {
		return entity instanceof Firework && entity.getPersistentDataContainer().has(Items.key(FIREWORK));
	}

}
