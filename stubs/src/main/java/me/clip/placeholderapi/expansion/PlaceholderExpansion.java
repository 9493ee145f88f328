package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * Stand-in for the PlaceholderAPI API, not the real one: an expansion answers %identifier_params%.
 */
public abstract class PlaceholderExpansion {

    /** The registered expansions by identifier, read by the stand-in PlaceholderAPI. */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier(), this) == null;
    }
}
