/*
 * Registers the survivalgames placeholders with PlaceholderAPI and answers each request through
 * Placeholders.value. persist returning true keeps the expansion registered across PlaceholderAPI
 * reloads.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI placeholders: %survivalgames_game%, _state, _alive, _kills and the stats
 * (_games, _wins, _deaths, _rating).
 */
public class SgExpansion extends PlaceholderExpansion {

    private final SurvivalGames plugin;

    public SgExpansion(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "survivalgames";
    }

    @Override
    public String getAuthor() {
        return "brisavel";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Offline players get null, as does an unknown name. params is the text after
        // survivalgames_, so %survivalgames_wins% asks for wins.
        return player instanceof Player online ? Placeholders.value(plugin, online, params) : null;
    }

}
