package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.modules.Kits;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Duel instance that is either open to everyone or reserved for the two players of an accepted
 * challenge, see {@link #reserve(Set, String)}.
 */
public class DuelsGame extends RoundGame {

  private Set<UUID> reserved = Set.of();
  @Nullable
  private String kit;

  public DuelsGame(SurvivalGames plugin, Arena arena) {
    super(plugin, arena);
  }

  @Override
  public GameType getType() {
    return GameType.DUELS;
  }

  /**
   * Reserves the instance for the challenge partners.
   *
   * @param uuids players allowed to join while the reservation lasts
   * @param kit kit to apply at start, {@code null} uses the configured kit
   */
  public void reserve(Set<UUID> uuids, @Nullable String kit) {
    // The set is copied so later changes to the caller's set do not affect who may join.
    this.reserved = Set.copyOf(uuids);
    this.kit = kit;
  }

  public boolean isReserved() {
    return !reserved.isEmpty();
  }

  /** Running, still in the lobby, nobody is in and no duel reserved it. */
  public boolean isFree() {
    return !isStopped() && getState() == GameState.LOBBY && participants.isEmpty() && !isReserved();
  }

  @Override
  public boolean isJoinable() {
    return !isReserved() && super.isJoinable();
  }

  @Override
  @Nullable
  public Component getJoinDenial(UUID uuid) {
    // Outside the lobby the reservation no longer gates joining; the decision falls back to the
    // parent rules.
    if (isReserved() && !reserved.contains(uuid) && getState() == GameState.LOBBY) {
      return I.i18n(LangText.DUEL_PRIVATE);
    }
    return super.getJoinDenial(uuid);
  }

  @Override
  protected void onLeave(GamePlayer gamePlayer, LeaveReason reason) {
    super.onLeave(gamePlayer, reason);
    // Anyone leaving a reserved lobby ends the reservation and clears the challenge kit, so the
    // instance becomes free or joinable again instead of waiting for a partner who left.
    if (getState() == GameState.LOBBY && isReserved()) {
      reserved = Set.of();
      kit = null;
    }
  }

  public String getKitName() {
    if (kit != null) {
      return kit;
    }
    var name = settings().getString("kit");
    // Returns an empty string when no kit is configured; onBegin then finds no kit and applies
    // nothing.
    return name == null ? "" : name.trim();
  }

  @Override
  protected void onBegin() {
    super.onBegin();
    // An unknown or empty kit name skips kit handling without an error.
    var duelKit = plugin.getKits().get(getKitName());
    if (duelKit == null) {
      return;
    }
    for (var member : getPlayers()) {
      var player = member.getPlayer();
      var participant = getParticipant(player.getUniqueId());
      // Only participants still alive get the kit.
      if (participant != null && participant.isAlive()) {
        Kits.apply(player, duelKit);
      }
    }
  }
}
