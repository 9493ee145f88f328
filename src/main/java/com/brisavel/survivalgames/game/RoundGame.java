/*
 * Runs a round-based match on top of Game's state hooks: lobby joins and leaves drive the start
 * countdown, onBegin opens an optional grace period, and each running onTick counts grace down,
 * calls the mode hook, then handles the border shrink, the deathmatch countdown and player
 * reveals, all timed from settings(). The countdown fields use -1 for "not scheduled" and are
 * decremented once per onTick call. After the end, endingIn counts down until the game manager
 * restarts the game. Block rules combine a building toggle, lazily cached material lists and a
 * record of blocks placed this round.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A game played in rounds, with a grace period, a shrinking world border, player reveals and a deathmatch.
 */
public abstract class RoundGame extends Game {

	/**
	 * Blocks placed this round that mayPlace allowed. When building is off, mayBreak removes an
	 * entry as it allows the break, so each placed block can be broken once regardless of the
	 * breakable list.
	 */
	private final Set<Block> placedBlocks = new HashSet<>();
	/**
	 * Remaining grace count. It is set in onBegin, decremented per running tick and zeroed by
	 * startDeathmatch. While running, zero means PvP is open.
	 */
	private int graceLeft;
	/**
	 * -1 until isDue("deathmatch") first holds. It then counts down the warning, and
	 * startDeathmatch resets it to -1.
	 */
	private int deathmatchIn = -1;
	/**
	 * Once true, the border, reveal and deathmatch ticks stop, and isFinalPhase reports it.
	 */
	private boolean deathmatch;
	/**
	 * Stays -1 until onEnd sets it. At -1 the ENDED branch of onTick never restarts the game.
	 */
	private int endingIn = -1;
	/**
	 * Team count captured in onStart. onBegin only runs the winner check when more than one team
	 * started.
	 */
	private int startTeams;
	private int revealIn = -1;
	/**
	 * Null until first needed, then loaded once from settings and cached for the rest of the
	 * round.
	 */
	@Nullable
	private Set<Material> breakable, placeable;

	protected RoundGame(SurvivalGames plugin, Arena arena) {
		super(plugin, arena, plugin.getGameManager().takeWorld(arena));
	}

	@Override
	protected void setupWorld(World world) {
		boolean monsters = settings().getBoolean("monsters");
		world.setGameRule(GameRules.SPAWN_MOBS, monsters);
		world.setGameRule(GameRules.SPAWN_MONSTERS, monsters);
		world.setGameRule(GameRules.KEEP_INVENTORY, false);
		world.setGameRule(GameRules.SHOW_DEATH_MESSAGES, false);
		world.setGameRule(GameRules.SHOW_ADVANCEMENT_MESSAGES, false);
		world.setGameRule(GameRules.ADVANCE_WEATHER, false);
		world.setStorm(false);
		world.setThundering(false);
		// A negative time leaves the day cycle running. Zero or more freezes the clock at that
		// value, 6000 by default.
		long time = settings().getLong("time", 6000);
		if (time >= 0) {
			world.setGameRule(GameRules.ADVANCE_TIME, false);
			world.setTime(time);
		}
	}

	@Override
	public @Nullable Component getJoinDenial(UUID uuid) {
		// Joining is refused in any state other than LOBBY, and once the lobby limit is reached.
		// Null means the join may proceed.
		if (getState() != GameState.LOBBY) return I.i18n(LangText.GAME_RUNNING, arena.getName());
		if (participants.size() >= getLobbyLimit())
			return I.i18n(LangText.GAME_FULL);
		return null;
	}

	@Override
	protected void onJoinRunning(GamePlayer gamePlayer) {
		makeSpectator(gamePlayer, null);
	}

	@Override
	protected void onLeave(GamePlayer gamePlayer, LeaveReason reason) {
		Player player = gamePlayer.getPlayer();
		Participant participant = getParticipant(player.getUniqueId());
		// In LOBBY the player is removed outright. In STARTING they are only marked dead. While
		// RUNNING a living player's items are dropped at their location and then eliminated. A
		// STOP reason skips the message and the elimination, and other states do nothing.
		switch (getState()) {
			case LOBBY -> {
				removeParticipant(player.getUniqueId());
				if (reason != LeaveReason.STOP) {
					broadcast(LangText.GAME_LEFT, player.getName(), participants.size(), getMaxPlayers());
				}
			}
			case STARTING -> {
				if (participant != null) participant.setAlive(false);
			}
			case RUNNING -> {
				if (participant == null || !participant.isAlive()) return;
				for (ItemStack item : player.getInventory().getContents()) {
					if (item != null && !item.isEmpty()) {
						player.getWorld().dropItemNaturally(player.getLocation(), item);
					}
				}
				player.getInventory().clear(); // the items were dropped above
				if (reason != LeaveReason.STOP)
					eliminate(participant, null);
			}
		}
	}

	@Override
	protected void onLobbyChange() {
		if (getState() != GameState.LOBBY) return;
		int players = participants.size();
		int countdown = getCountdown();
		// A negative countdown means none is running. It starts at lobby-countdown (at least 1)
		// once the minimum is reached, and is cancelled with player levels reset when players drop
		// below it. getCountdown() is read again below, so a countdown started here is already
		// shortened if the lobby is full.
		if (countdown < 0 && players >= arena.getMinPlayers()) {
			setCountdown(Math.max(1, settings().getInt("lobby-countdown")));
		} else if (countdown >= 0 && players < arena.getMinPlayers()) {
			setCountdown(-1);
			broadcast(LangText.COUNTDOWN_CANCELLED, players, arena.getMinPlayers());
			getMembers().forEach(member -> member.getPlayer().setLevel(0));
			return;
		}
		// With full-countdown 10 and 45 seconds left, reaching max players cuts the countdown to
		// 10. A countdown already at 10 or below is left as is.
		int full = Math.max(1, settings().getInt("full-countdown"));
		if (players >= getMaxPlayers() && getCountdown() > full)
			setCountdown(full);
	}

	@Override
	protected void onStart() {
		startTeams = teams.getTeams().size();
	}

	@Override
	protected void onBegin() {
		plugin.getGameManager().prepareWorld(arena);
		// A negative grace setting counts as none. Without grace, trackers are handed out
		// immediately; otherwise onTick hands them out when grace reaches zero.
		graceLeft = Math.max(0, settings().getInt("grace-period"));
		if (graceLeft > 0) {
			broadcast(LangText.SG_STARTED_GRACE, formatDuration(graceLeft));
			showGrace();
		} else {
			broadcast(LangText.SG_STARTED);
			giveTrackers();
		}
		if (startTeams > 1) checkWinner();
	}

	public boolean isGracePeriod() {
		// Outside RUNNING this always counts as grace, so isPvpAllowed is false in the lobby,
		// while starting and after the end.
		return getState() != GameState.RUNNING || graceLeft > 0;
	}

	@Override
	public boolean isPvpAllowed() {
		return !isGracePeriod();
	}

	private void showGrace() {
		Component bar = I.i18n(LangText.ACTIONBAR_GRACE, formatTime(graceLeft));
		for (GamePlayer member : getMembers())
			member.getPlayer().sendActionBar(bar);
	}

	/**
	 * The seconds left of the grace period.
	 *
	 * @return the remaining grace seconds, zero once fighting is open
	 */
	public int getGraceLeft() {
		return graceLeft;
	}

	@Override
	public boolean isFinalPhase() {
		return deathmatch;
	}

	@Override
	protected void onTick() {
		if (getState() == GameState.ENDED) {
			// With ending-seconds 5, the restart happens on the fifth ENDED tick after onEnd.
			if (endingIn > 0 && --endingIn == 0)
				plugin.getGameManager().restart(this);
			return;
		}
		if (getState() != GameState.RUNNING) return;
		if (graceLeft > 0) {
			graceLeft--;
			if (graceLeft == 0) {
				broadcast(LangText.GRACE_OVER);
				showTitle(Title.title(Component.empty(), I.i18n(LangText.GRACE_OVER_TITLE)), Sound.ENTITY_WITHER_SPAWN);
				giveTrackers();
			} else {
				showGrace();
				if (graceLeft == 60 || graceLeft == 10)
					broadcast(LangText.GRACE_ENDS, graceLeft);
			}
		}
		// Deathmatch is ticked before reveal, so on the tick it starts the reveal tick already
		// sees deathmatch and skips.
		onRunningTick();
		tickBorder();
		tickDeathmatch();
		tickReveal();
	}

	/**
	 * Hook for per-mode running-phase work. Called on each running tick after the grace tick and before the border,
	 * deathmatch, and reveal ticks.
	 */
	protected void onRunningTick() {
	}

	private void tickBorder() {
		int size = getStartBorderSize();
		int start = settings().getInt("world-border.shrink-after") * 60;
		int seconds = getRunningSeconds();
		// The shrink needs a positive start border size and a positive shrink-after. It uses exact
		// equality on running seconds, so a second that is never seen skips that step.
		if (deathmatch || size <= 0 || start <= 0) return;
		// The warning comes exactly 60 seconds before the shrink, and only when the shrink starts
		// later than minute one.
		if (start > 60 && seconds == start - 60) {
			broadcast(LangText.BORDER_SHRINK_WARNING, 60);
		} else if (seconds == start) {
			WorldBorder border = getWorld().getWorldBorder();
			// final-size is clamped to 1..size. The shrink is skipped if the border is already no
			// larger, and its duration is converted to server ticks at 20 per second.
			int finalSize = Math.clamp(settings().getInt("world-border.final-size"), 1, size);
			int minutes = Math.max(1, settings().getInt("world-border.shrink-minutes"));
			if (finalSize >= border.getSize()) return;
			border.changeSize(finalSize, 20L * 60 * minutes);
			broadcast(LangText.BORDER_SHRINKING, finalSize, minutes);
			for (GamePlayer member : getMembers())
				member.getPlayer().playSound(member.getPlayer(), Sound.BLOCK_BEACON_DEACTIVATE, 1f, 0.8f);
		}
	}

	private boolean isDue(String section) {
		int minutes = settings().getInt(section + ".minutes");
		int players = settings().getInt(section + ".players");
		// A zero or negative threshold disables that trigger. For example, with players 3 and 8
		// participants, the trigger fires once 3 or fewer are alive; with only 3 participants it
		// never fires by count.
		boolean time = minutes > 0 && getRunningSeconds() >= minutes * 60;
		boolean few = players > 0 && getAlive().size() <= players && participants.size() > players;
		return time || few;
	}

	private void tickReveal() {
		int interval = settings().getInt("reveal.interval", 60);
		if (deathmatch || interval <= 0) return;
		// On the first due tick revealIn becomes 0, so the post-decrement below falls through and
		// the reveal fires at once.
		if (revealIn < 0) {
			if (!isDue("reveal")) return;
			revealIn = 0;
		}
		if (revealIn-- > 0) return;
		// With interval 60, revealIn becomes 59, and the next 59 ticks return early. The next
		// reveal then fires 60 ticks after this one.
		revealIn = interval - 1;
		broadcast(LangText.REVEAL);
		for (GamePlayer member : getPlayers()) {
			Participant participant = getParticipant(member.getPlayer().getUniqueId());
			// Only living participants get the lightning effect, which is purely visual and marks
			// where they are.
			if (participant != null && participant.isAlive())
				member.getPlayer().getWorld().strikeLightningEffect(member.getPlayer().getLocation());
		}
	}

	private void tickDeathmatch() {
		if (deathmatch) return;
		if (deathmatchIn < 0) {
			if (!isDue("deathmatch")) return;
			// With a warning of 30 due at tick T, the deathmatch starts at T+30. Countdown
			// messages only go out for values in COUNTDOWN_MESSAGES that are 10 or lower.
			deathmatchIn = Math.max(1, settings().getInt("deathmatch.warning"));
			broadcast(LangText.DEATHMATCH_WARNING, deathmatchIn);
			return;
		}
		deathmatchIn--;
		if (deathmatchIn == 0) {
			startDeathmatch();
		} else if (COUNTDOWN_MESSAGES.contains(deathmatchIn) && deathmatchIn <= 10) {
			broadcast(LangText.DEATHMATCH_COUNTDOWN, deathmatchIn);
		}
	}

	/**
	 * Starts the deathmatch phase: it ends any grace period, moves the survivors to their deathmatch spawns, and sets
	 * the world border to the deathmatch size, shrinking it when configured.
	 */
	public void startDeathmatch() {
		// The guard makes repeat calls, and calls outside RUNNING, do nothing.
		if (deathmatch || getState() != GameState.RUNNING) return;
		deathmatch = true;
		plugin.getUsageStats().used(UsageStats.Feature.DEATHMATCH);
		deathmatchIn = -1;
		graceLeft = 0; // ends any grace period still running
		for (GamePlayer member : getPlayers()) {
			Participant participant = getParticipant(member.getPlayer().getUniqueId());
			if (participant == null || !participant.isAlive()) continue;
			member.getPlayer().teleport(getDeathmatchSpawn(participant));
			// Clears fall distance built up before the teleport so it isn't applied after the
			// move.
			member.getPlayer().setFallDistance(0);
		}
		World world = getWorld();
		WorldBorder border = world.getWorldBorder();
		// The border snaps to border-size (at least 1) around the arena center. It only shrinks
		// toward the clamped final size when border-minutes is positive and the final size is
		// smaller.
		int size = Math.max(1, settings().getInt("deathmatch.border-size"));
		int finalSize = Math.clamp(settings().getInt("deathmatch.final-border-size"), 1, size);
		border.setCenter(arena.getCenter(world));
		border.setSize(size);
		int minutes = settings().getInt("deathmatch.border-minutes");
		if (minutes > 0 && finalSize < size)
			border.changeSize(finalSize, 20L * 60 * minutes);
		broadcast(LangText.DEATHMATCH_STARTED, size);
		showTitle(Title.title(I.i18n(LangText.DEATHMATCH_TITLE), Component.empty()), Sound.ENTITY_ENDER_DRAGON_GROWL);
	}

	/**
	 * Where a survivor is moved for the deathmatch. The default is the participant's spawn.
	 *
	 * @param participant the survivor moved to the deathmatch
	 * @return the location to move them to
	 */
	protected Location getDeathmatchSpawn(Participant participant) {
		return getSpawn(participant);
	}

	@Override
	protected void onStop() {
		plugin.getBounty().refundAll(this);
	}

	@Override
	protected void onEnd() {
		// ending-seconds is at least 1, so an ended game always restarts on a later tick.
		endingIn = Math.max(1, settings().getInt("ending-seconds"));
		for (GamePlayer member : getMembers())
			member.getPlayer().setAllowFlight(true);
	}

	private boolean allowsBuilding() {
		return settings().getBoolean("building");
	}

	private Set<Material> materials(String key) {
		Set<Material> materials = EnumSet.noneOf(Material.class);
		List<String> names = settings().getStringList(key);
		// Names are trimmed and upper-cased before matching. Names that don't match a material are
		// dropped without notice.
		names.stream().map(name -> Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT)))
				.filter(Objects::nonNull).forEach(materials::add);
		return materials;
	}

	/**
	 * Whether a player may break a block under the match rules.
	 *
	 * @param block the block being broken
	 * @return true when breaking is allowed
	 */
	public boolean mayBreak(Block block) {
		// When building is on, the remove is short-circuited, so placed blocks stay recorded.
		if (allowsBuilding() || placedBlocks.remove(block)) return true;
		if (breakable == null) breakable = materials("breakable-blocks");
		return breakable.contains(block.getType());
	}

	/**
	 * Whether a player may place a block under the match rules.
	 *
	 * @param block the block being placed
	 * @return true when placing is allowed
	 */
	public boolean mayPlace(Block block) {
		if (!allowsBuilding()) {
			if (placeable == null) placeable = materials("placeable-blocks");
			if (!placeable.contains(block.getType())) return false;
		}
		// Every allowed placement is recorded, so isPlaced and mayBreak recognise the block later.
		placedBlocks.add(block);
		return true;
	}

	/**
	 * Whether a block was placed by a player during this round.
	 *
	 * @param block the block to check
	 * @return true when the block was placed in this round
	 */
	protected boolean isPlaced(Block block) {
		return placedBlocks.contains(block);
	}

}
