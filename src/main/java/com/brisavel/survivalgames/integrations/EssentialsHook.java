/*
 * Ties Essentials to games. joinGame and leaveGame, called around a player's stay in a game,
 * switch god mode off and later give it back. A command listener cancels configured commands for
 * players in a game who lack sg.admin. The godMode set links the two calls: only players whose god
 * mode this hook turned off get it back, so a player who had no god mode before stays without it.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Essentials bridge. Turns god mode off in games and back on afterwards, and blocks the commands
 * of {@code essentials.blocked-commands} for players in games.
 */
class EssentialsHook implements EssentialsSupport, Listener {

    static final String PLUGIN = "Essentials";

    private final SurvivalGames plugin;
    private final IEssentials essentials;
    // players whose god mode was turned off by us
    private final Set<UUID> godMode = new HashSet<>();

    EssentialsHook(SurvivalGames plugin) {
        this.plugin = plugin;
        // The plugin is looked up by name and cast to the Essentials API; if the cast fails, the
        // constructor throws.
        this.essentials = (IEssentials) Bukkit.getPluginManager().getPlugin(PLUGIN);
    }

    @Override
    public void joinGame(Player player, boolean spectator) {
        User user = essentials.getUser(player);
        if (user != null && user.isGodModeEnabled()) {
            user.setGodModeEnabled(false);
            godMode.add(player.getUniqueId());
        }
    }

    @Override
    public void leaveGame(Player player) {
        User user = essentials.getUser(player);
        // remove runs first, so the UUID is dropped even when the user can't be found, and god
        // mode is given back at most once per join.
        if (godMode.remove(player.getUniqueId()) && user != null) user.setGodModeEnabled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Players outside a game, and admins, may run any command.
        if (plugin.getUser(player).getGame() == null || player.hasPermission("sg.admin")) return;
        // From "/Essentials:TPA target" this takes "essentials:tpa", and the next line cuts the
        // plugin prefix to leave "tpa". A label without ':' stays whole, since indexOf gives -1.
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        label = label.substring(label.indexOf(':') + 1);
        // Entries must be lower-case labels without a plugin prefix to match.
        if (plugin.getFileManager().getConfigFile().getList("essentials.blocked-commands").contains(label)) {
            event.setCancelled(true);
            player.sendMessage(I.prefixed(player, LangText.ESSENTIALS_BLOCKED_IN_GAME, label));
        }
    }

}
