package com.earth2me.essentials;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Essentials plugin API, not the real one: only what this project calls.
 */
public interface IEssentials {

    User getUser(Player player);
}
