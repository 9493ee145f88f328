/*
 * Computes each placeholder's text for an online player, shared by both placeholder plugins. The
 * game placeholders read the player's current game and give an empty string or 0 outside one. Any
 * other name is tried as a stat key and read from the player's cached stats, combined across their
 * entries. NAMES lists the names registered with MiniPlaceholders.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.stats.PlayerStats;
import com.brisavel.survivalgames.stats.Stat;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the placeholders of {@link SgExpansion} and {@link SgMiniPlaceholders}: game,
 * state, alive, kills, and the player's stats by stat key (wins, kills_total...).
 */
final class Placeholders {

    /**
     * Only these names are registered by SgMiniPlaceholders. SgExpansion passes any name to value,
     * so other stat keys work there as well.
     */
    static final String[] NAMES = {"game", "state", "alive", "kills", "games", "wins", "deaths", "rating"};

    private Placeholders() {
    }

    @Nullable
    static String value(SurvivalGames plugin, Player player, String name) {
        Game game = plugin.getGameManager().getGame(player);
        switch (name) {
            case "game" -> {
                return game == null ? "" : game.getArena().getName();
            }
            case "state" -> {
                return game == null ? "" : game.getState().name().toLowerCase(Locale.ROOT);
            }
            case "alive" -> {
                // Counts the game's alive players; 5 left of 12 gives "5".
                return game == null ? "0" : String.valueOf(game.getAlive().size());
            }
            case "kills" -> {
                // A player the game has no participant for reads 0 kills.
                Participant participant = game == null ? null : game.getParticipant(player.getUniqueId());
                return String.valueOf(participant == null ? 0 : participant.getKills());
            }
            default -> {
                Stat stat = Stat.parse(name);
                // An unknown name gives null, which tells the caller there is no such placeholder.
                if (stat == null) return null;
                return String.valueOf(total(plugin, player.getUniqueId(), player.getName()).get(stat));
            }
        }
    }

    private static PlayerStats total(SurvivalGames plugin, UUID uuid, String name) {
        // Only cached stats are read. Without a cache entry each stat is that of empty stats;
        // otherwise the cached values are combined by PlayerStats.total.
        Map<String, PlayerStats> cached = plugin.getStats().getCached(uuid);
        return cached == null ? PlayerStats.empty(uuid, name) : PlayerStats.total(uuid, name, cached.values());
    }

}
