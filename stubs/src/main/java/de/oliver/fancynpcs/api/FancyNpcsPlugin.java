package de.oliver.fancynpcs.api;

/**
 * Stand-in for the FancyNpcs API, not the real one: only what this project calls.
 */
public interface FancyNpcsPlugin {

    static FancyNpcsPlugin get() {
        return (FancyNpcsPlugin) org.bukkit.Bukkit.getPluginManager().getPlugin("FancyNpcs");
    }

    NpcManager getNpcManager();
}
