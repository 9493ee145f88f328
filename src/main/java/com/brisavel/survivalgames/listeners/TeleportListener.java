package com.brisavel.survivalgames.listeners;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps players out of the worlds of games they are not in. The plugin's own
 * teleports are not affected, since it makes players members before it moves them.
 */
public class TeleportListener implements Listener {

    private final SurvivalGames plugin;

    public TeleportListener(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        Player player = e.getPlayer();
        World world = e.getTo().getWorld();
        if (world == null || world.equals(e.getFrom().getWorld())) return;
        for (Game game : this.plugin.getGameManager().getGames()) {
            if (game.hasWorld(world) && this.plugin.getUser(player).getGame() != game) {
                e.setCancelled(true);
                player.sendMessage(I.prefixed(player, LangText.TELEPORT_INTO_GAME_DENIED));
                return;
            }
        }
    }
}
