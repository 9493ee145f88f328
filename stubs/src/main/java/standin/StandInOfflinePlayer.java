package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Stand-in server part, not the real server: a player who never joined this server.
 */
public record StandInOfflinePlayer(UUID id, String name) implements OfflinePlayer {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        // Fixed false even if this id is online; Bukkit's asks the server.
        return false;
    }

    @Override
    public Player getPlayer() {
        return null;
    }

    @Override
    public long getLastSeen() {
        return 0;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return Bukkit.createProfile(id, name);
    }
}
