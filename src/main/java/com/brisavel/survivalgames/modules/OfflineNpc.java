package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.listeners.PlayerListener;
import com.brisavel.survivalgames.user.GamePlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * A villager standing in for an offline participant (Varo).
 * <p>
 * The villager is a dummy without AI, and killing it eliminates the participant. Only attacks of
 * alive, non-spectating participants of the running, non-peaceful Varo game who aren't team mates
 * of the owner hurt it; all other damage is cancelled.
 * <p>
 * Identified via a persistent-data tag holding the owner's UUID.
 */
public class OfflineNpc implements Listener {

    private static final String KEY = "offline_npc";

    private final SurvivalGames plugin;
    private final Map<UUID, Villager> npcs = new ConcurrentHashMap<>();

    public OfflineNpc(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /** Spawns an NPC for the participant and removes it again after {@code seconds}. */
    public void spawn(Player player, int seconds) {
        // Any earlier dummy of this player is removed first, so there is never more than one per
        // participant.
        remove(player.getUniqueId());
        Villager npc;
        try {
            npc = player.getWorld().spawn(player.getLocation(), Villager.class, villager -> {
                villager.setAI(false);
                villager.setSilent(true);
                // Not persistent, so a dummy left behind isn't saved with the world chunk.
                villager.setPersistent(false);
                villager.customName(I.i18n(LangText.OFFLINE_NPC_NAME, player.getName()));
                villager.setCustomNameVisible(true);
                // The dummy takes over the participant's maximum and current health.
                AttributeInstance maxHealth = villager.getAttribute(Attribute.MAX_HEALTH);
                AttributeInstance playerMax = player.getAttribute(Attribute.MAX_HEALTH);
                if (maxHealth != null && playerMax != null) maxHealth.setBaseValue(playerMax.getValue());
                // Health is kept between 1 and the dummy's maximum; with 20 as the assumed
                // maximum, a player at 0.5 gets 1 and one at 30 gets 20.
                villager.setHealth(Math.max(1, Math.min(player.getHealth(),
                        maxHealth == null ? 20 : maxHealth.getValue())));
                // This tag is how the listeners recognise the dummy and find its owner, even after
                // the map entry is gone.
                villager.getPersistentDataContainer().set(Items.key(KEY), PersistentDataType.STRING,
                        player.getUniqueId().toString());
            });
        } catch (RuntimeException e) {
            Debug.warn("Couldn't spawn the villager standing in for " + player.getName(), e);
            return;
        }
        npcs.put(player.getUniqueId(), npc);
        // Removes the dummy once the time is up, unless it was replaced or removed meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The two-argument remove only succeeds if the map still holds this very villager; a
            // newer dummy for the same player stays in place.
            if (npcs.remove(player.getUniqueId(), npc)) npc.remove();
        }, 20L * seconds);
    }

    /** Removes the participant's NPC and returns its remaining health, or {@code null} if there wasn't one. */
    @Nullable
    public Double remove(UUID player) {
        Villager npc = npcs.remove(player);
        // A dummy already dead or unloaded yields null, so no stale health is handed back.
        if (npc == null || npc.isDead() || !npc.isValid()) return null;
        double health = npc.getHealth();
        npc.remove();
        return health;
    }

    public void removeAll() {
        npcs.values().forEach(Villager::remove);
        npcs.clear();
    }

    @Nullable
    private static UUID owner(Entity entity) {
        String value = entity.getPersistentDataContainer().get(Items.key(KEY), PersistentDataType.STRING);
        try {
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Runs at HIGH so the cancellation is decided after most other listeners have acted.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        UUID owner = owner(e.getEntity());
        if (owner == null) return;
        Player attacker = e instanceof EntityDamageByEntityEvent damage
                ? PlayerListener.getAttacker(damage.getDamager()) : null;
        Game game = plugin.getGameManager().getGame(e.getEntity().getWorld());
        // Only enemy players may hurt the dummy; spectators, team mates and non-player damage may
        // not. The Varo death resolution itself is done in the death handler.
        if (attacker == null || !(game instanceof VaroGame varo) || game.getState() != GameState.RUNNING || varo.isPeaceful()) {
            e.setCancelled(true);
            return;
        }
        GamePlayer user = plugin.getUser(attacker);
        Participant participant = game.getParticipant(attacker.getUniqueId());
        GameTeam team = game.getTeam(owner);
        // The attacker must be an alive participant of this same game and not a team mate of the
        // owner.
        if (user.getGame() != game || user.isSpectator() || participant == null || !participant.isAlive()
                || (team != null && team.isMember(attacker.getUniqueId()))) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(EntityDeathEvent e) {
        UUID owner = owner(e.getEntity());
        if (owner == null) return;
        // Removing the entry first keeps the timed removal in spawn() from acting on the dead
        // villager.
        npcs.remove(owner);
        // Drops and experience are cleared; what the participant loses is settled by Varo's own
        // death handling.
        e.getDrops().clear();
        e.setDroppedExp(0);
        // Route the kill through Varo's death resolution for the offline participant.
        if (plugin.getGameManager().getGame(e.getEntity().getWorld()) instanceof VaroGame varo) {
            Participant participant = varo.getParticipant(owner);
            if (participant != null) {
                // The killer may be null, for example when no player dealt the last hit.
                varo.killOffline(participant, e.getEntity().getKiller(), e.getEntity().getLocation());
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent e) {
        // Right-clicks are cancelled so players can't trade with the dummy.
        if (owner(e.getRightClicked()) != null) e.setCancelled(true);
    }
}
