package com.brisavel.survivalgames.integrations;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Reads the "vanished" metadata that vanish plugins (Essentials, SuperVanish, ...) set on players.
 */
public final class VanishSupport {

    private VanishSupport() {
    }

    public static boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }

    /**
     * Vanished players don't join games, which would give them away.
     */
    public static boolean canPlay(Player player) {
        return !isVanished(player);
    }

}
