package com.brisavel.survivalgames.modules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Build mode: players build in creative mode. Inventory and game mode are
 * restored when leaving the mode or disconnecting.
 */
public class BuildMode implements Listener {

    /**
     * Saved state lives only in memory. Players who are still building when restoreAll is not
     * called lose it.
     */
    private final Map<UUID, Saved> builders = new HashMap<>();

    private record Saved(ItemStack[] contents, GameMode gameMode) {
    }

    public boolean isBuilding(Player player) {
        return builders.containsKey(player.getUniqueId());
    }

    /** Toggles build mode for a player; returns the new state. */
    public boolean toggle(Player player) {
        // A present entry means the player is building. Removing it both ends the mode and gets
        // the saved state.
        Saved saved = builders.remove(player.getUniqueId());
        if (saved != null) {
            restore(player, saved);
            return false;
        }
        // The contents are saved before clearing, so the player's items can be restored.
        builders.put(player.getUniqueId(), new Saved(player.getInventory().getContents(), player.getGameMode()));
        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);
        return true;
    }

    private static void restore(Player player, Saved saved) {
        player.getInventory().setContents(saved.contents());
        player.setGameMode(saved.gameMode());
    }

    /** Restores all online players from build mode. */
    public void restoreAll() {
        // Offline builders are dropped without being restored.
        for (var entry : builders.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) restore(player, entry.getValue());
        }
        builders.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Restoring on quit means the player logs out with their survival inventory and game mode.
        Saved saved = builders.remove(e.getPlayer().getUniqueId());
        if (saved != null) restore(e.getPlayer(), saved);
    }
}
