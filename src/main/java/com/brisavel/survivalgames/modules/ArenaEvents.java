package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * The arena itself turning against the players.
 *
 * At random intervals a configured event is announced, begins after a warning
 * and affects every alive player for a set duration.
 */
public class ArenaEvents extends GameModule {

	public static final String MODULE = "arena-events";

	/** The event a round is running. */
	public enum Event {
		/** Players standing in water get poisoned. */
		POISON_WATER(LangText.ARENA_EVENT_POISON_WATER),
		/** Mobs spawn around every alive player and target them. */
		SWARM(LangText.ARENA_EVENT_SWARM),
		/** Darkness for as long as the event lasts. */
		FOG(LangText.ARENA_EVENT_FOG),
		/** Players under open sky get exhausted and slowed. */
		HEAT_WAVE(LangText.ARENA_EVENT_HEAT_WAVE);

		private final LangText text;

		Event(LangText text) {
			this.text = text;
		}

		public String getKey() {
			// POISON_WATER becomes "poison-water", the form matched by parse and used in the
			// config list.
			return name().toLowerCase(Locale.ROOT).replace('_', '-');
		}

		public static @Nullable Event parse(String name) {
			for (Event event : values()) {
				// Matching ignores case and surrounding spaces; an unknown name yields null and is
				// filtered out by the caller.
				if (event.getKey().equalsIgnoreCase(name.trim())) {
					return event;
				}
			}
			return null;
		}
	}

	/** Per-game state of this module. */
	private static final class State {
		/**
		 * A negative value means no next event is scheduled yet; it is drawn on the next tick that
		 * is not paused.
		 */
		int next = -1;
		@Nullable
		Event event;
		int begins;
		int ends;
		final List<org.bukkit.entity.Entity> mobs = new ArrayList<>();
	}

	public ArenaEvents(SurvivalGames plugin) {
		super(plugin, MODULE);
	}

	/**
	 * The event currently affecting the arena, or {@code null} while none is
	 * running or it is still being announced.
	 */
	public @Nullable Event getEvent(Game game) {
		State state = game.getModuleData(this, State.class);
		// During the warning period the event is already stored but not reported as running.
		return state != null && state.event != null && game.getRunningSeconds() >= state.begins ? state.event : null;
	}

	@Override
	public void tick(Game game) {
		State state = game.getModuleData(this, State.class, State::new);
		int seconds = game.getRunningSeconds();
		boolean paused = !game.isPvpAllowed() || game.isFinalPhase();

		if (state.event != null) {
			// An event in progress ends when its duration is up or as soon as the final phase
			// starts.
			if (seconds >= state.ends || game.isFinalPhase()) {
				stop(game, state);
			} else if (seconds >= state.begins) {
				// The begin message, sound and swarm happen only on the exact starting second;
				// effects are reapplied every tick after that.
				if (seconds == state.begins) {
					begin(game, state);
				}
				apply(game, state.event);
			}
			// While an event is announced or running no new event is scheduled.
			return;
		}

		// No new events before PvP is allowed or during the final phase
		if (paused) {
			return;
		}
		if (state.next < 0) {
			int min = Math.max(1, config().getInt("min-minutes", 3));
			int max = Math.max(min, config().getInt("max-minutes", 6));
			// Picks a whole number of minutes in [min, max]; with defaults 3 and 6, the next event
			// is 180 to 360 seconds away.
			state.next = seconds + 60 * ThreadLocalRandom.current().nextInt(min, max + 1);
		}
		if (seconds >= state.next) {
			start(game, state, null);
		}
	}

	/**
	 * Trigger an event by hand. {@code null} picks one of the configured events at random.
	 */
	public boolean start(Game game, @Nullable Event event) {
		if (game.getState() != GameState.RUNNING) {
			return false;
		}
		State state = game.getModuleData(this, State.class, State::new);
		if (state.event != null) {
			// A running event is stopped first so its swarm mobs are removed before the new one
			// starts.
			stop(game, state);
		}
		return start(game, state, event);
	}

	private boolean start(Game game, State state, @Nullable Event event) {
		// Resetting next makes tick draw a fresh interval after this event ends.
		state.next = -1;
		if (event == null) {
			List<Event> events = config().getStringList("events").stream()
				.map(Event::parse)
				.filter(Objects::nonNull)
				.toList();
			// Returns false when no configured name parses to an event.
			if (events.isEmpty()) {
				return false;
			}
			event = events.get(ThreadLocalRandom.current().nextInt(events.size()));
		}
		int warning = Math.max(0, config().getInt("warning", 10));
		state.event = event;
		state.begins = game.getRunningSeconds() + warning;
		// Duration is at least 1 second; with defaults, an event started at second 100 begins at
		// 110 and ends at 140.
		state.ends = state.begins + Math.max(1, config().getInt("duration", 30));
		plugin.getUsageStats().used(UsageStats.Feature.ARENA_EVENT);
		game.broadcast(LangText.ARENA_EVENT_WARNING, warning);
		// With no warning, tick would never see seconds equal to begins, so the start is run here
		// directly.
		if (warning == 0) {
			begin(game, state);
			apply(game, event);
		}
		return true;
	}

	private void begin(Game game, State state) {
		Event event = state.event;
		if (event == null) {
			return;
		}
		game.broadcast(event.text, Math.max(1, state.ends - state.begins));
		for (GamePlayer member : game.getMembers()) {
			member.getPlayer().playSound(member.getPlayer(), org.bukkit.Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.7f, 1.0f);
		}
		if (event == Event.SWARM) {
			spawnSwarm(game, state);
		}
	}

	private void stop(Game game, State state) {
		clearMobs(state);
		state.event = null;
		if (game.getState() == GameState.RUNNING) {
			game.broadcast(LangText.ARENA_EVENT_OVER);
		}
	}

	@Override
	public void stop(Game game) {
		State state = game.getModuleData(this, State.class);
		if (state != null) {
			clearMobs(state);
		}
	}

	private static void clearMobs(State state) {
		state.mobs.forEach(org.bukkit.entity.Entity::remove);
		state.mobs.clear();
	}

	/** Alive players in survival or adventure mode. */
	private static List<Player> victims(Game game) {
		List<Player> players = new ArrayList<>();
		for (GamePlayer member : game.getPlayers()) {
			Player player = member.getPlayer();
			Participant participant = game.getParticipant(player.getUniqueId());
			if (participant != null && participant.isAlive()
				&& (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)) {
				players.add(player);
			}
		}
		return players;
	}

	private void apply(Game game, Event event) {
		for (Player player : victims(game)) {
			switch (event) {
				case POISON_WATER -> {
					if (isInWater(player)) {
						// Effect lengths are in ticks; 60 ticks is three seconds, refreshed every
						// tick while the condition holds.
						player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 1));
					}
				}
				case FOG ->
					player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
				case HEAT_WAVE -> {
					if (isUnderOpenSky(player.getLocation())) {
						player.setExhaustion(player.getExhaustion() + 1.5f);
						player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 0, false, false));
					}
				}
				default -> {
				}
			}
		}
	}

	private static boolean isInWater(Player player) {
		if (player.isInWater()) {
			return true;
		}
		Material type = player.getLocation().getBlock().getType();
		// Also checks the block at the feet, which covers bubble columns as well.
		return type == Material.WATER || type == Material.BUBBLE_COLUMN;
	}

	/**
	 * Whether no block is above the given location
	 */
	private static boolean isUnderOpenSky(Location location) {
		// True when the highest block is at or below the player's block level, so nothing covers
		// them.
		return location.getWorld().getHighestBlockYAt(location) <= location.getBlockY();
	}

	/**
	 * Spawns the configured mob type around every victim, targeting them.
	 */
	private void spawnSwarm(Game game, State state) {
		EntityType type = EntityType.SILVERFISH;
		String name = config().getString("swarm-mob");
		if (name != null) {
			try {
				type = EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				// Fall back to the default instead of breaking the round for a config typo
			}
		}
		// Mobs per player are limited to 1 to 10, so the swarm is at most ten times the number of
		// victims.
		int size = Math.clamp(config().getInt("swarm-size", 3), 1, 10);
		for (Player player : victims(game)) {
			for (int i = 0; i < size; i++) {
				Location location = player.getLocation().add(
					ThreadLocalRandom.current().nextDouble(-4, 4), 1,
					ThreadLocalRandom.current().nextDouble(-4, 4));
				try {
					org.bukkit.entity.Entity mob = player.getWorld().spawnEntity(location, type);
					if (mob instanceof Mob living) {
						living.setTarget(player);
					}
					// Not saved with the world; removed again when the event ends
					mob.setPersistent(false);
					state.mobs.add(mob);
				} catch (RuntimeException ignored) {
					// Stops the whole swarm at the first failed spawn, for example when the mob
					// type cannot be spawned.
					return;
				}
			}
		}
	}

}
