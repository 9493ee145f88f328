package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Lets players in solo arenas form alliances. A player asks another player to
 * ally up; once the request is returned, both alliances are merged. Alliances
 * break when few players are left, in the final phase, when only allies are
 * alive, or when a member leaves or is eliminated.
 *
 * All state lives in the {@link Game}.
 */
public class Alliances extends GameModule {

	public static final String MODULE = "alliances";

	public Alliances(SurvivalGames plugin) {
		super(plugin, MODULE);
	}

	@Override
	public boolean isUsed(@Nullable Game game) {
		return game != null && game.getArena().getTeamSize() == 1 && isEnabled(game);
	}

	/**
	 * Every member of the alliance, excluding {@code player} itself. Empty set
	 * when the player has no allies.
	 */
	public Set<UUID> getAllies(Game game, UUID player) {
		Set<UUID> alliance = game.getAlliances().get(player);
		if (alliance == null) {
			return Set.of();
		}
		Set<UUID> others = new HashSet<>(alliance);
		others.remove(player);
		return others;
	}

	public boolean areAllies(Game game, UUID a, UUID b) {
		Set<UUID> alliance = game.getAlliances().get(a);
		return alliance != null && !a.equals(b) && alliance.contains(b);
	}

	/**
	 * A player asks another player to ally up. If the target already asked the
	 * player, the alliance is formed right away.
	 */
	public void request(Player player, Game game, Participant target) {
		if (!isUsed(game)) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_DISABLED));
			return;
		}
		Participant asker = game.getParticipant(player.getUniqueId());
		if (asker == null || !asker.isAlive() || game.getState() != GameState.RUNNING) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_NOT_NOW));
			return;
		}
		if (isBroken(game)) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_TOO_LATE));
			return;
		}
		UUID uuid = player.getUniqueId();
		if (!target.isAlive() || target.getUuid().equals(uuid)) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_INVALID_TARGET, target.getName()));
			return;
		}
		if (areAllies(game, uuid, target.getUuid())) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_ALREADY, target.getName()));
			return;
		}
		// A configured max-size below 2 is raised to 2, so two single players can always ally.
		int maxSize = Math.max(2, config().getInt("max-size", 2));
		// A player without an alliance counts as an alliance of one, so the size check adds 1 for
		// each lone player; with max-size 3, a pair and a lone player fit, two pairs do not.
		Set<UUID> mine = game.getAlliances().getOrDefault(uuid, Set.of(uuid));
		Set<UUID> theirs = game.getAlliances().getOrDefault(target.getUuid(), Set.of(target.getUuid()));
		if (mine.size() + theirs.size() > maxSize) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_FULL, maxSize));
			return;
		}
		Map<UUID, Set<UUID>> requests = game.getAllyRequests();
		Set<UUID> asked = requests.get(uuid);
		// The target had already asked this player, so the returned request completes the pair
		// instead of being stored; remove also consumes it.
		if (asked != null && asked.remove(target.getUuid())) {
			join(game, mine, theirs);
			return;
		}
		// Requests are keyed by the player being asked, so this records the asker under the
		// target; a false result means the same request is already pending.
		if (!requests.computeIfAbsent(target.getUuid(), key -> ConcurrentHashMap.newKeySet()).add(uuid)) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_ALREADY_ASKED, target.getName()));
			return;
		}
		player.sendMessage(I.prefixed(player, LangText.ALLY_ASKED, target.getName()));
		Player targetPlayer = target.getPlayer();
		if (targetPlayer != null) {
			targetPlayer.sendMessage(I.prefixed(targetPlayer, LangText.ALLY_REQUEST, player.getName()));
		}
	}

	/**
	 * All members of both sides share one new set object, so later changes through any member's
	 * entry are seen by every member.
	 */
	private void join(Game game, Set<UUID> a, Set<UUID> b) {
		Set<UUID> alliance = ConcurrentHashMap.newKeySet();
		alliance.addAll(a);
		alliance.addAll(b);
		for (UUID member : alliance) {
			game.getAlliances().put(member, alliance);
			// Pending requests to any new member are dropped once the alliance forms.
			game.getAllyRequests().remove(member);
		}
		plugin.getUsageStats().used(UsageStats.Feature.ALLIANCE);
		game.broadcast(LangText.ALLY_FORMED, names(game, alliance));
	}

	private static String names(Game game, Set<UUID> alliance) {
		return String.join(", ", alliance.stream()
			.map(game::getName)
			.sorted(String.CASE_INSENSITIVE_ORDER)
			.toList());
	}

	/**
	 * Leaves the player's alliance. The whole game is told who was betrayed.
	 */
	public void leave(Player player, Game game) {
		Set<UUID> allies = getAllies(game, player.getUniqueId());
		if (allies.isEmpty()) {
			player.sendMessage(I.prefixed(player, LangText.ALLY_NONE));
			return;
		}
		remove(game, player.getUniqueId());
		game.broadcast(LangText.ALLY_BETRAYED, player.getName(),
			String.join(", ", allies.stream().map(game::getName).sorted(String.CASE_INSENSITIVE_ORDER).toList()));
	}

	private void remove(Game game, UUID player) {
		// Drops requests made to this player and requests this player made to others.
		game.getAllyRequests().remove(player);
		game.getAllyRequests().values().forEach(asked -> asked.remove(player));
		Set<UUID> alliance = game.getAlliances().remove(player);
		if (alliance == null) {
			return;
		}
		// An alliance of one is no alliance: dissolve it
		alliance.remove(player);
		// If only one member remains, that member's entry is removed too, so no player is left
		// allied only with themselves.
		if (alliance.size() < 2) {
			alliance.forEach(member -> game.getAlliances().remove(member));
		}
	}

	/**
	 * Alliances break when the arena forces the issue.
	 */
	private boolean isBroken(Game game) {
		int breakAt = config().getInt("break-at", 3);
		// A break-at of 0 or less turns off the player-count rule; the final phase still breaks
		// alliances.
		return (breakAt > 0 && game.getAlive().size() <= breakAt) || game.isFinalPhase();
	}

	public void onEliminated(Game game, Participant participant) {
		// Skips the work when no alliance or request exists in this game.
		if (game.getAlliances().isEmpty() && game.getAllyRequests().isEmpty()) {
			return;
		}
		remove(game, participant.getUuid());
		check(game);
	}

	@Override
	public void tick(Game game) {
		check(game);
	}

	private void check(Game game) {
		if (game.getAlliances().isEmpty()) {
			return;
		}
		List<Participant> alive = game.getAlive();
		// True when everyone still alive belongs to the same alliance
		boolean onlyAllies = !alive.isEmpty() && alive.stream()
			.allMatch(other -> areAllies(game, alive.getFirst().getUuid(), other.getUuid()) || other == alive.getFirst());
		if (!isBroken(game) && !onlyAllies) {
			return;
		}
		// Clearing the whole map breaks every alliance at once, not only the one that triggered
		// the check.
		game.getAlliances().clear();
		game.getAllyRequests().clear();
		game.broadcast(LangText.ALLY_ALL_BROKEN);
	}

}
