package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    long getLastSeen();

    PlayerProfile getPlayerProfile();
}
