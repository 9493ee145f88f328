package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * A UHC round: teams are scattered across a pregenerated world, optional scenarios apply, and a final heal may be
 * given after a configured time.
 */
public class UhcGame extends RoundGame {
	/** The {@code cutclean} scenario. */
	public static final String CUTCLEAN = "cutclean";

	/** The {@code timber} scenario. */
	public static final String TIMBER = "timber";

	/** All known scenarios. */
	public static final List<String> SCENARIOS = List.of(CUTCLEAN, TIMBER);

	/** How many chunks are loaded at once during pregeneration: four per processor, between 16 and 64. */
	private static final int PREGENERATION_CHUNKS = Math.clamp(Runtime.getRuntime().availableProcessors() * 4L, 16, 64);

	/** How many random places are tried before falling back to the center. */
	private static final int SCATTER_ATTEMPTS = 200;

	/** Seconds until the final heal, or {@code -1} if none is pending. */
	private int finalHealIn = -1;

	/** The task pregenerating the world, or {@code null}. */
	@Nullable private BukkitTask pregeneration;

	/** The coordinates of the chunks still to be generated. */
	private final Deque<int[]> toGenerate = new ArrayDeque<>();

	/** How many chunks are currently being loaded asynchronously. */
	private final AtomicInteger generating = new AtomicInteger();

	/** How many chunks are generated, and how many are to be generated in total. */
	private int pregenerated, toPregenerate;

	/** When pregeneration started, for the log message. */
	private long pregenerationStarted;

	public UhcGame(SurvivalGames plugin, Arena arena) {
		super(plugin, arena);

		preparePregeneration();

		// A game server pregenerates right away instead of waiting for players in the lobby
		if (plugin.getNetworkManager().isGameServer()) this.startPregeneration();
	}

	@Override
	public GameType getType() {
		return GameType.UHC;
	}

	@Override
	protected void setupWorld(World world) {
		super.setupWorld(world);
		world.setGameRule(GameRules.NATURAL_HEALTH_REGENERATION, settings().getBoolean("natural-regeneration"));
	}

	// -- Scenarios ---------------------------------------------------------

	/**
	 * The configured scenarios, trimmed and lower-cased, without empty entries.
	 *
	 * @return the scenario names.
	 */
	public List<String> getScenarios() {
		return settings().getStringList("scenarios").stream()
				.map(s -> s.trim().toLowerCase(Locale.ROOT))
				.filter(s -> !s.isEmpty())
				.toList();
	}

	/**
	 * Whether a given scenario is active in this round.
	 *
	 * @param scenario the scenario.
	 * @return true if it is.
	 */
	public boolean hasScenario(String scenario) {
		return this.getScenarios().contains(scenario);
	}

	/**
	 * Whether players drop their head when they die.
	 *
	 * @return true if they do.
	 */
	public boolean hasGoldenHeads() {
		return this.settings().getBoolean("golden-heads");
	}

	// -- Pregeneration -----------------------------------------------------

	/**
	 * Queues the chunks inside the border, nearest the center first, and notes how many there are.
	 */
	private void preparePregeneration() {
		int diameter = arena.getBorderSize();
		if (!this.settings().getBoolean("pregenerate") || diameter <= 0) return;

		Location center = arena.getCenter(this.getWorld());
		int cx = center.getBlockX() >> 4;
		int cz = center.getBlockZ() >> 4;
		// Chunk radius of the border plus one spare ring. A 1000-block border gives 500 >> 4 = 31,
		// so radius 32 and a 65x65 grid of 4225 chunks.
		int radius = (diameter / 2 >> 4) + 1;

		List<int[]> chunks = new java.util.ArrayList<>();
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				chunks.add(new int[]{cx + x, cz + z});
			}
		}
		// Nearest the center first
		chunks.sort(Comparator.comparingInt(c -> Math.max(Math.abs(c[0] - cx), Math.abs(c[1] - cz))));

		this.toGenerate.addAll(chunks);
		this.toPregenerate = chunks.size();
	}

	@Override
	protected void onLobbyChange() {
		super.onLobbyChange();
		if (this.getState() != GameState.LOBBY) return;

		// Outside a game server, generation pauses while the lobby is empty and resumes when
		// someone joins. The queue is kept, so progress is not lost.
		if (this.participants.isEmpty() && !this.plugin.getNetworkManager().isGameServer()) {
			this.stopPregeneration();
		} else {
			this.startPregeneration();
		}
	}

	/**
	 * Begins (or resumes) the pregeneration in a repeating task while the game is in the lobby.
	 */
	private void startPregeneration() {
		// Keeps a second repeating task from being scheduled. It also skips the start when nothing
		// is queued, for example when pregeneration is disabled.
		if (this.pregeneration != null || this.toGenerate.isEmpty() || this.isStopped()) return;

		World world = this.getWorld();
		// Only the first start sets the time, so a resumed pregeneration reports the total time
		// since the first start.
		if (this.pregenerationStarted == 0) this.pregenerationStarted = System.currentTimeMillis();

		this.pregeneration = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
			if (this.isStopped() || this.getState() != GameState.LOBBY) {
				this.stopPregeneration();
				return;
			}
			// Keep up to PREGENERATION_CHUNKS chunks loading
			while (this.generating.get() < PREGENERATION_CHUNKS && !this.toGenerate.isEmpty()) {
				int[] c = this.toGenerate.poll();
				this.generating.incrementAndGet();
				try {
					// The completion callback runs even when loading fails, so the counter always
					// drops back and the task can finish. A failed chunk still counts as
					// pregenerated.
					world.getChunkAtAsync(c[0], c[1], true).whenComplete((chunk, error) -> {
						this.generating.decrementAndGet();
						this.pregenerated++;
					});
				} catch (RuntimeException e) {
					// Asynchronous loading failed; load this chunk synchronously and stop for this tick
					world.getChunkAt(c[0], c[1]).load();
					this.generating.decrementAndGet();
					this.pregenerated++;
					break;
				}
			}
			// Done once the queue is empty and no chunk is still loading
			if (this.toGenerate.isEmpty() && this.generating.get() == 0) {
				Debug.info("Generated " + this.toPregenerate + " chunks of the world of arena '" + this.arena.getName() + "' in "
						+ ((System.currentTimeMillis() - this.pregenerationStarted) / 1000) + " seconds");
				this.stopPregeneration();
			}
		}, 1, 1);
	}

	/**
	 * Cancels the pregeneration task, if any.
	 */
	private void stopPregeneration() {
		if (this.pregeneration != null) this.pregeneration.cancel();
		this.pregeneration = null;
	}

	/**
	 * How much of the pregeneration is done.
	 *
	 * @return a number between 0 and 100.
	 */
	public int getPregenerationProgress() {
		// An empty plan counts as complete. The integer division rounds down, so 100 shows only
		// once every chunk is done.
		return this.toPregenerate == 0 ? 100 : Math.min(100, this.pregenerated * 100 / this.toPregenerate);
	}

	// -- Start -------------------------------------------------------------

	@Override
	public void start() {
		this.broadcast(LangText.UHC_SCATTERING);
		super.start();
	}

	// -- Spawns ------------------------------------------------------------

	@Override
	protected List<Location> resolveSpawns(int count) {
		World world = this.getWorld();
		Location center = arena.getCenter(world);

		int size = this.getStartBorderSize();
		// Without a start border the scatter area is 1000 blocks across.
		double playable = size > 0 ? size / 2.0 : 500.0;
		// Candidates are drawn within a square of half-width gap around the center. The 16-block
		// margin is never allowed to shrink it below 8.
		double gap = Math.max(8, playable - 16); // Keeps spawns away from the border
		double teammateGap = Math.max(0, this.settings().getDouble("scatter-distance", 100.0));

		List<Location> points = new java.util.ArrayList<>();    // all places handed out so far
		List<Location> spawns = new java.util.ArrayList<>();
		for (GameTeam team : this.teams.getTeams()) {
			Location point = null;
			int index = 0;
			for (UUID member : team.getMembers()) {
				// Team members without a participant entry get no spawn. A team with no
				// participants gets no place.
				if (this.participants.get(member) == null) continue; // Not taking part
				if (point == null) {
					// One place per team; its members spawn around it
					point = scatter(world, center, gap, teammateGap, points);
					points.add(point);
				}
				spawns.add(beside(point, index++));
			}
		}
		// Fill up the remaining spawns with single scattered places
		while (spawns.size() < count) {
			Location point = scatter(world, center, gap, teammateGap, points);
			points.add(point);
			spawns.add(point);
		}
		return spawns;
	}

	private static double square(double value) {
		return value * value;
	}

	/**
	 * Picks a random safe place around the center, away from earlier places, relaxing the required distance when
	 * no place is found; falls back to the center with a platform.
	 */
	private static Location scatter(World world, Location center, double gap, double teammateGap, List<Location> points) {
		ThreadLocalRandom random = ThreadLocalRandom.current();

		Location result = null;
		for (int attempt = 0; attempt < SCATTER_ATTEMPTS && result == null; attempt++) {
			// Halve the required distance every 10 attempts, dropping it after 60
			double minimum = attempt < 60 ? teammateGap / (1 << (attempt / 10)) : 0;
			Location candidate = center.clone().add(
					random.nextDouble(-gap, gap), 0, random.nextDouble(-gap, gap));
			// Too close to an earlier place
			if (points.stream().anyMatch(point ->
					square(point.getX() - candidate.getX()) + square(point.getZ() - candidate.getZ()) < minimum * minimum)) continue;
			if (isSafeGround(world, candidate)) result = candidate;
		}
		if (result == null) {
			result = center.clone();
			buildPlatform(world, result);
		}

		Location spawn = ground(result);
		// Face the center
		Vector toCenter = center.toVector().subtract(spawn.toVector()).setY(0);
		// Facing is set only when the spawn is more than half a block from the center. This skips
		// the fallback spawn on the center, where the direction would be a zero vector.
		if (toCenter.lengthSquared() > 0.25) spawn.setDirection(toCenter);
		return spawn;
	}

	/**
	 * Where a given member of a team stands in relation to the team's place: in rings of six around it.
	 */
	private static Location beside(Location point, int index) {
		if (index == 0) return point.clone();
		// Index 1 to 6 fill the first ring 2 blocks out, 60 degrees apart. Each further ring is
		// 1.5 blocks wider and turned 0.5 radians so its members do not line up with the ring
		// inside.
		double angle = 2 * Math.PI * (index - 1) / 6 + ((index - 1) / 6) * 0.5;
		double distance = 2 + ((index - 1) / 6) * 1.5;
		Location location = point.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
		Location spawn = ground(location);
		spawn.setYaw(point.getYaw());
		spawn.setPitch(point.getPitch());
		return spawn;
	}

	/**
	 * Whether the top block is solid ground that is not liquid, magma, cactus, powder snow, a log or leaves.
	 */
	private static boolean isSafeGround(World world, Location location) {
		try {
			int x = location.getBlockX();
			int z = location.getBlockZ();
			Block top = world.getHighestBlockAt(x, z, org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES);
			Material material = top.getType();
			// Nothing may overhang the ground, such as leaves
			if (top.getY() != world.getHighestBlockYAt(x, z, org.bukkit.HeightMap.MOTION_BLOCKING)) return false;
			return !top.isLiquid()
					&& material != Material.MAGMA_BLOCK
					&& material != Material.CACTUS
					&& material != Material.POWDER_SNOW
					&& !material.isAir()
					&& !Tag.LOGS.isTagged(material)
					&& !Tag.LEAVES.isTagged(material);
		} catch (RuntimeException e) {
			// Could not be checked; accept the place
			return true;
		}
	}

	/**
	 * Builds a 3x3 stone platform where the top block is liquid.
	 */
	private static void buildPlatform(World world, Location location) {
		try {
			Block top = world.getHighestBlockAt(location.getBlockX(), location.getBlockZ(),
					org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES);
			// Only water-covered or lava-covered centers get stone. Blocks on dry ground are left
			// as they are.
			if (!top.isLiquid()) return;
			for (int x = -1; x <= 1; x++) {
				for (int z = -1; z <= 1; z++) {
					Block block = top.getRelative(x, 0, z);
					if (block.isLiquid() || block.getType().isAir()) block.setType(Material.STONE);
				}
			}
		} catch (RuntimeException ignored) {
			// The platform is optional
		}
	}

	/**
	 * Moves a location onto the surface, centered on its block.
	 */
	private static Location ground(Location location) {
		try {
			World world = location.getWorld();
			// The +1 puts the player on top of the surface block, and +0.5 centers them on it.
			int y = world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ(), org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES);
			return new Location(world, location.getBlockX() + 0.5, y + 1, location.getBlockZ() + 0.5, location.getYaw(), location.getPitch());
		} catch (RuntimeException e) {
			// If the surface cannot be read, the spawn falls back to the safe() location.
			return safe(location);
		}
	}

	/**
	 * Places participants on a circle inside the deathmatch border by their spawn number, on the surface and facing
	 * the center.
	 */
	@Override
	protected Location getDeathmatchSpawn(Participant participant) {
		World world = this.getWorld();
		Location center = this.arena.getCenter(world);

		// The circle keeps 5 blocks inside the deathmatch border and is at least 3 blocks wide. A
		// 50-block border gives a radius of 20.
		double radius = Math.max(3, this.settings().getInt("deathmatch.border-size") / 2.0 - 5);
		// Spawn numbers spread evenly over the full circle. The max calls guard against a negative
		// spawn number and division by zero.
		double angle = 2 * Math.PI * Math.max(0, participant.getSpawn()) / Math.max(1, this.participants.size());
		Location location = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
		// The height is reset before ground() reads the surface, so only x and z matter.
		location.setY(world.getMinHeight());

		Location spawn = ground(location);
		spawn.setDirection(center.toVector().subtract(spawn.toVector()).setY(0));
		return spawn;
	}

	// -- Rules -------------------------------------------------------------

	@Override
	protected void onBegin() {
		super.onBegin();
		this.stopPregeneration();
		int healMinutes = this.settings().getInt("final-heal");
		// The time is given in minutes and counted down in seconds. A value of zero or less
		// disables the final heal.
		this.finalHealIn = healMinutes > 0 ? healMinutes * 60 : -1;
		// Without a configured time, the round starts at dawn
		if (this.settings().getLong("time", -1) < 0) this.getWorld().setTime(0);

		List<String> scenarios = this.getScenarios();
		if (!scenarios.isEmpty()) this.broadcast(LangText.UHC_SCENARIOS, describeScenarios(scenarios));
	}

	@Override
	protected void onTick() {
		super.onTick();
		// Ticks only count down while the round is running, so the heal timer pauses in other
		// states.
		if (this.getState() != GameState.RUNNING || this.finalHealIn < 0) return;

		// The timer is set to -1 before healing, so the heal fires once.
		if (--this.finalHealIn == 0) {
			this.finalHealIn = -1;
			this.finalHeal();
		} else if ((this.finalHealIn == 60 || this.finalHealIn == 10) && this.finalHealIn != this.getGraceLeft()) {
			this.broadcast(LangText.UHC_FINAL_HEAL_SOON, this.finalHealIn);
		}
	}

	/**
	 * The scenario names joined by commas; known ones show their description on hover.
	 */
	private static Component describeScenarios(List<String> scenarios) {
		List<Component> parts = new java.util.ArrayList<>();
		for (String scenario : scenarios) {
			LangText text = switch (scenario) {
				case CUTCLEAN -> LangText.UHC_SCENARIO_CUTCLEAN;
				case TIMBER -> LangText.UHC_SCENARIO_TIMBER;
				default -> null;
			};
			Component part = Component.text(scenario);
			parts.add(text != null ? part.hoverEvent(HoverEvent.showText(I.i18n(text))) : part);
		}
		return Component.join(JoinConfiguration.commas(true), parts);
	}

	/**
	 * Seconds until the final heal.
	 * @return the seconds, or {@code -1} if none is pending.
	 */
	public int getFinalHealIn() {
		return this.finalHealIn;
	}

	/**
	 * Restores health and food of all living participants.
	 */
	public void finalHeal() {
		for (GamePlayer gamePlayer : this.getPlayers()) {
			Player player = gamePlayer.getPlayer();
			Participant participant = this.getParticipant(player.getUniqueId());
			if (participant == null || !participant.isAlive()) continue;
			var attribute = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
			// Healing to the current maximum health keeps any health boost. The value 20 is used
			// only when the attribute is missing.
			player.setHealth(attribute != null ? attribute.getValue() : 20);
			player.setFoodLevel(20);
			player.setSaturation(20);
		}
		this.broadcast(LangText.UHC_FINAL_HEAL);
	}

	/**
	 * Drops the player's head when golden heads are enabled.
	 */
	@Override
	public void onDeath(GamePlayer gamePlayer, PlayerDeathEvent e) {
		Player player = gamePlayer.getPlayer();
		Participant participant = this.getParticipant(player.getUniqueId());
		// Heads drop only for a living participant during a running round. The check runs before
		// super.onDeath, which may change the participant's state.
		if (this.hasGoldenHeads() && this.getState() == GameState.RUNNING && participant != null && participant.isAlive()) {
			ItemStack head = ItemStack.of(Material.PLAYER_HEAD);
			head.editMeta(SkullMeta.class, meta -> meta.setOwningPlayer(player));
			e.getDrops().add(head);
		}
		super.onDeath(gamePlayer, e);
	}

	@Override
	protected void onStop() {
		// Pregeneration stops first, so the repeating task does not touch the world while the
		// round shuts down.
		this.stopPregeneration();
		super.onStop();
	}
}
