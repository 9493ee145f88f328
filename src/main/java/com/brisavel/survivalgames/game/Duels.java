/*
 * Keeps pending duel challenges in memory and sends players into duel instances taken from the
 * game manager. queue puts a player into the joinable instance with the most participants.
 * challenge stores an invite keyed by target and then by challenger, with an expiry taken from the
 * clock. accept and deny consume that invite through take; accept then reserves a free instance
 * for both players and joins the challenger before the target. forget clears a player from both
 * sides of the map, and setClock swaps the time source used for expiry.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.modules.Kits;
import com.brisavel.survivalgames.user.GamePlayer;

import java.time.Clock;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Duel flow built on top of {@link DuelsGame}: the queue joins open instances, accepted challenges
 * reserve a free instance for the two invited players only.
 */
public class Duels {

  private final SurvivalGames plugin;
  /**
   * Because the inner key is the challenger, a repeated challenge from the same player to the same
   * target replaces the earlier one and restarts its expiry.
   */
  private final Map<UUID, Map<UUID, Challenge>> challenges = new HashMap<>(); // target -> challenger
  private Clock clock = Clock.systemDefaultZone();

  /**
   * expires is an absolute clock time in milliseconds; kit is the resolved kit name, or null so
   * the instance falls back to its configured kit.
   */
  record Challenge(UUID from, String fromName, @Nullable String kit, long expires) {
  }

  public Duels(SurvivalGames plugin) {
    this.plugin = plugin;
  }

  /** Replaces the clock used for expiry checks. */
  public void setClock(Clock clock) {
    this.clock = clock;
  }

  /** Instance a duel may start in: empty, alive, not reserved for specific players. */
  @Nullable
  private DuelsGame findFreeGame() {
    // Takes the first qualifying instance in the game manager's order; null means none is free,
    // which accept reports as no arena.
    return plugin.getGameManager().getGames().stream()
        .filter(game -> game instanceof DuelsGame duel && duel.isFree() && !duel.isStopped())
        .map(DuelsGame.class::cast)
        .findFirst()
        .orElse(null);
  }

  /** Whether any duel instance exists at all. */
  private boolean hasDuels() {
    return plugin.getGameManager().getGames().stream().anyMatch(game -> game instanceof DuelsGame);
  }

  /** Joins the fullest joinable duel lobby. */
  public void queue(Player player) {
    var gamePlayer = plugin.getUser(player);
    if (gamePlayer.getGame() != null) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.ALREADY_IN_GAME, gamePlayer.getGame().getArena().getName()));
      return;
    }
    // Reserved instances report themselves as not joinable, so the queue never enters a private
    // duel; preferring the fullest lobby fills partly joined instances before empty ones.
    var game = plugin.getGameManager().getGames().stream()
        .filter(other -> other instanceof DuelsGame && other.isJoinable())
        .map(DuelsGame.class::cast)
        .max(Comparator.comparingInt(other -> other.getParticipants().size()))
        .orElse(null);
    if (game == null) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_ARENA));
      return;
    }
    plugin.getUsageStats().joined(UsageStats.Join.COMMAND);
    plugin.getGameManager().join(gamePlayer, game.getArena());
  }

  public void challenge(Player player, Player target, @Nullable String kitName) {
    if (player.equals(target)) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_SELF));
      return;
    }
    if (plugin.getUser(player).getGame() != null) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.ALREADY_IN_GAME, plugin.getUser(player).getGame().getArena().getName()));
      return;
    }
    if (plugin.getUser(target).getGame() != null) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_BUSY, target.getName()));
      return;
    }
    // Only checks that some duel instance exists, not that one is free, so a challenge can be sent
    // while all are busy; a free one is looked up again on accept.
    if (!hasDuels()) {
      player.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_ARENA));
      return;
    }
    @Nullable String kit = null;
    if (kitName != null) {
      var found = plugin.getKits().get(kitName);
      if (found == null) {
        player.sendMessage(I.prefixed(GameType.DUELS, LangText.KIT_NOT_FOUND, kitName));
        return;
      }
      kit = found.name();
    }
    // The configured value is floored at 10 seconds, so 5 becomes 10 while 30 stays 30; with the
    // clock at 1000 ms and 30 seconds, the challenge expires at 31000.
    long seconds = Math.max(10, plugin.getFileManager().getConfigFile().getInt("duels.invite-seconds"));
    challenges.computeIfAbsent(target.getUniqueId(), uuid -> new HashMap<>())
        .put(player.getUniqueId(), new Challenge(player.getUniqueId(), player.getName(), kit,
            clock.millis() + seconds * 1000L));
    player.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_SENT, target.getName(), seconds));
    target.sendMessage(kit == null
        ? I.prefixed(GameType.DUELS, LangText.DUEL_RECEIVED, player.getName(), seconds)
        : I.prefixed(GameType.DUELS, LangText.DUEL_RECEIVED_KIT, player.getName(), seconds, kit));
  }

  /** Pending, not expired challenge from the given player, pruning the target's expired ones. */
  @Nullable
  private Challenge take(Player target, String fromName) {
    var received = challenges.get(target.getUniqueId());
    if (received == null) {
      return null;
    }
    // The check is strictly less than, so a challenge whose expiry equals the current millis still
    // counts as pending.
    received.values().removeIf(pending -> pending.expires() < clock.millis());
    // The challenger is matched by the name stored when the challenge was sent, ignoring case,
    // since callers pass a typed name rather than a UUID.
    var challenge = received.values().stream()
        .filter(other -> other.fromName().equalsIgnoreCase(fromName))
        .findFirst().orElse(null);
    if (challenge != null) {
      // Removing the entry makes each challenge usable by one accept or deny only, and an emptied
      // inner map is dropped afterwards.
      received.remove(challenge.from());
    }
    if (received.isEmpty()) {
      challenges.remove(target.getUniqueId());
    }
    return challenge;
  }

  public void accept(Player target, String fromName) {
    var challenge = take(target, fromName);
    var challenger = challenge == null ? null : Bukkit.getPlayer(challenge.from());
    // A challenger who went offline is reported as no challenge, and the challenge has already
    // been consumed by take.
    if (challenge == null || challenger == null) {
      target.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_CHALLENGE, fromName));
      return;
    }
    // Both players are checked again because either may have joined a game since the invite was
    // sent.
    for (var player : new Player[]{target, challenger}) {
      if (plugin.getUser(player).getGame() != null) {
        target.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_BUSY, player.getName()));
        return;
      }
    }
    var game = findFreeGame();
    if (game == null) {
      target.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_ARENA));
      challenger.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_ARENA));
      return;
    }
    // Reserving before the joins lets only these two UUIDs past the instance's join denial while
    // it waits in the lobby.
    game.reserve(Set.of(target.getUniqueId(), challenger.getUniqueId()), challenge.kit());
    challenger.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_ACCEPTED, target.getName()));
    plugin.getGameManager().join(plugin.getUser(challenger), game.getArena());
    plugin.getGameManager().join(plugin.getUser(target), game.getArena());
  }

  public void deny(Player target, String fromName) {
    var challenge = take(target, fromName);
    if (challenge == null) {
      target.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_NO_CHALLENGE, fromName));
      return;
    }
    target.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_DENIED_SELF, challenge.fromName()));
    var challenger = Bukkit.getPlayer(challenge.from());
    if (challenger != null) {
      challenger.sendMessage(I.prefixed(GameType.DUELS, LangText.DUEL_DENIED, target.getName()));
    }
  }

  /** Drops all invites involving the player, their own and those directed at them. */
  public void forget(UUID uuid) {
    // First drops the invites the player received, then removes them as a challenger from every
    // other target, then prunes targets left with no invites.
    challenges.remove(uuid);
    challenges.values().forEach(received -> received.remove(uuid));
    challenges.values().removeIf(Map::isEmpty);
  }
}
