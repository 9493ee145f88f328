package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    OfflinePlayer getOwningPlayer();

    void setPlayerProfile(PlayerProfile profile);

    PlayerProfile getPlayerProfile();
}
