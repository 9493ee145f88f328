/*
 * Applies survival-game rules to Bukkit and Paper player events. Most handlers look up the
 * player's GamePlayer and its Game through the plugin, and mostly leave events alone when there is
 * no game. Damage, hunger and PvP are cancelled for spectators or while a game is not RUNNING,
 * movement is frozen while it is STARTING, and chat is split by game, team and spectator status.
 * The deaths map carries a death location from onDeath to onRespawn, and onQuit tears down game
 * membership, editing, sidebar, duel and user state.
 */
package com.brisavel.survivalgames.listeners;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;
import com.brisavel.survivalgames.user.UserStorage;
import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerListener implements Listener {

    private final SurvivalGames plugin;
    /**
     * Holds each player's death location from onDeath until onRespawn removes it; onQuit also
     * clears it so a player who leaves while dead leaves no entry behind.
     */
    private final Map<UUID, Location> deaths = new HashMap<>();

    public PlayerListener(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /**
     * Null when the player's user record has no game.
     */
    @Nullable
    private Game getGame(final Player player) {
        return this.plugin.getUser(player).getGame();
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(final PlayerJoinEvent e) {
        final Player player = e.getPlayer();

        if (!this.plugin.getNetworkManager().isGameServer()) {
            UserStorage.restoreBackupFile(player);
        }

        this.plugin.updateVisibility();
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(final PlayerQuitEvent e) {
        final Player player = e.getPlayer();
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();

        // Leaving the game and stopping arena editing both use gamePlayer, so they run before
        // removeUser drops the user record.
        if (game != null) {
            game.leave(gamePlayer, Game.LeaveReason.QUIT);
        }

        if (this.plugin.getArenaManager().isEditing(player)) {
            this.plugin.getArenaManager().stopEditing(gamePlayer);
        }

        this.plugin.getSidebar().remove(player);
        this.plugin.getDuels().forget(player.getUniqueId());
        this.plugin.removeUser(player);
        this.deaths.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(final PlayerDeathEvent e) {
        final Player player = e.getPlayer();
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();
        // Players outside a game and spectators keep default death handling, and no death spot is
        // recorded for them.
        if (game == null || gamePlayer.isSpectator()) return;

        this.deaths.put(player.getUniqueId(), player.getLocation());
        // Items drop on death inside a game regardless of any keep-inventory setting.
        e.setKeepInventory(false);
        game.onDeath(gamePlayer, e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(final PlayerRespawnEvent e) {
        final Player player = e.getPlayer();
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();
        // The entry is removed before the null-game check, so it is used up even when the player
        // is no longer in a game.
        final Location death = this.deaths.remove(player.getUniqueId());

        if (game == null) return;

        // Respawn at the death spot if it is in the game world and above the void, otherwise in the lobby
        final Location location = (death != null
                && death.getWorld().equals(game.getWorld())
                && death.getY() > game.getWorld().getMinHeight())
                ? death
                : game.getLobby();

        e.setRespawnLocation(location);
        // afterRespawn runs on a later tick, after the respawn event has finished; the online
        // check skips it if the player quit in between.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (player.isOnline()) {
                game.afterRespawn(gamePlayer, location);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player player)) return;
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();
        if (game == null) return;

        // Damage is cancelled here; void damage also teleports the player, so a spectator goes to
        // the arena center in the game world and a participant waiting before RUNNING goes to the
        // lobby.
        if (gamePlayer.isSpectator() || game.getState() != GameState.RUNNING) {
            e.setCancelled(true);
            if (e.getCause() == EntityDamageEvent.DamageCause.VOID) {
                player.teleport(gamePlayer.isSpectator() ? game.getArena().getCenter(game.getWorld()) : game.getLobby());
            }
            return;
        }

        final Participant participant = game.getParticipant(player.getUniqueId());
        // A protected participant takes no damage from any cause until protection is ended, for
        // example by protect(0) when they attack.
        if (participant != null && participant.isProtected()) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamageByEntity(final EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        // Arrows and other projectiles count as their shooter's attack; hitting oneself is left to
        // onDamage.
        final Player attacker = getAttacker(e.getDamager());
        if (attacker == null || attacker == victim) return;

        final Game game = this.getGame(victim);
        final GamePlayer attackerPlayer = this.plugin.getUser(attacker);
        // A victim outside any game cannot be hit by a player who is in one; when both are outside
        // games the event is untouched.
        if (game == null) {
            if (attackerPlayer.getGame() != null) e.setCancelled(true);
            return;
        }

        // Hits across games, from spectators, or outside the RUNNING state are cancelled.
        if (attackerPlayer.getGame() != game || attackerPlayer.isSpectator() || game.getState() != GameState.RUNNING) {
            e.setCancelled(true);
            return;
        }

        if (!game.isPvpAllowed()) {
            e.setCancelled(true);
            return;
        }

        final GameTeam team = game.getTeam(attacker.getUniqueId());
        // Teammates cannot hurt each other unless the game's friendly-fire setting is true.
        if (team != null && team.isMember(victim.getUniqueId()) && !game.settings().getBoolean("friendly-fire")) {
            e.setCancelled(true);
            return;
        }

        if (this.plugin.getAlliances().areAllies(game, attacker.getUniqueId(), victim.getUniqueId())) {
            e.setCancelled(true);
            return;
        }

        // Attacking ends the attacker's own protection
        final Participant participant = game.getParticipant(attacker.getUniqueId());
        if (participant != null && participant.isProtected()) {
            participant.protect(0);
        }
    }

    @Nullable
    public static Player getAttacker(final Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }

        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onAdvancement(final PlayerAdvancementCriterionGrantEvent e) {
        final Game game = this.getGame(e.getPlayer());
        // Inside a game whose advancements setting is false, criterion grants are blocked; outside
        // games they proceed.
        if (game != null && !game.settings().getBoolean("advancements")) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFoodChange(final FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player player)) return;
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();
        // Hunger stays fixed for spectators and for everyone until the game is RUNNING.
        if (game != null && (gamePlayer.isSpectator() || game.getState() != GameState.RUNNING)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent e) {
        // Pure head rotation does not change position, so it passes through without any lookups.
        if (!e.hasChangedPosition()) return;
        final GamePlayer gamePlayer = this.plugin.getUser(e.getPlayer());
        final Game game = gamePlayer.getGame();
        if (game == null || game.getState() != GameState.STARTING || gamePlayer.isSpectator()) return;
        // With exploding platforms, a move for which checkPlatform returns false is left as it is
        // and not frozen.
        if (game.hasExplodingPlatforms() && !game.checkPlatform(gamePlayer, e.getTo())) return;

        // Freeze position during the countdown, only allow looking around
        Location to = e.getFrom().clone();
        // Example: a move from (10, 64, 10) to (10.3, 64, 10) with yaw 90 becomes a move to (10,
        // 64, 10) with yaw 90.
        to.setYaw(e.getTo().getYaw());
        to.setPitch(e.getTo().getPitch());
        e.setTo(to);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent e) {
        final Player player = e.getPlayer();
        final GamePlayer gamePlayer = this.plugin.getUser(player);
        final Game game = gamePlayer.getGame();
        final boolean separate = this.plugin.getFileManager().getConfigFile().getBoolean("chat.separate-games");

        if (separate) {
            // Player viewers in a different game are dropped, and players outside any game only
            // see each other; non-player viewers such as the console stay.
            e.viewers().removeIf(viewer -> viewer instanceof Player other && this.plugin.getUser(other).getGame() != game);
        }

        // Outside a game no team, spectator or format rules apply.
        if (game == null) return;

        // Spectators count as teamless, so they can never use team chat.
        final GameTeam team = gamePlayer.isSpectator() ? null : game.getTeam(player.getUniqueId());
        final String teamPrefix = this.plugin.getFileManager().getConfigFile().getString("chat.team-prefix");
        final String text = I.plain(e.message());
        // Example with prefix "!": in an arena with teams larger than one, "!go" is sent as "go"
        // to teammates only; a bare "!" fails the length check and is handled by the branches
        // below.
        if (team != null && game.getArena().getTeamSize() > 1 && teamPrefix != null && !teamPrefix.isEmpty() && text.startsWith(teamPrefix) && text.length() > teamPrefix.length()) {
            e.message(Component.text(text.substring(teamPrefix.length()).trim()));
            e.viewers().removeIf(viewer -> viewer instanceof Player other && !team.isMember(other.getUniqueId()));
            e.renderer(ChatRenderer.viewerUnaware((source, name, message) -> I.i18n(LangText.CHAT_TEAM, team.getDisplayName(), source.getName(), message)));
        } else if (gamePlayer.isSpectator()) {
            // A spectator's message reaches only spectating players, plus any non-player viewers.
            e.viewers().removeIf(viewer -> viewer instanceof Player other && !this.plugin.getUser(other).isSpectator());
            e.renderer(ChatRenderer.viewerUnaware((source, name, message) -> I.i18n(LangText.CHAT_SPECTATOR, source.getName(), message)));
        } else if (this.plugin.getFileManager().getConfigFile().getBoolean("chat.format")) {
            e.renderer(ChatRenderer.viewerUnaware((source, name, message) -> team == null
                    ? I.i18n(LangText.CHAT_NO_TEAM, source.getName(), message)
                    : I.i18n(LangText.CHAT, team.getDisplayName(), source.getName(), message)));
        }
    }

}
