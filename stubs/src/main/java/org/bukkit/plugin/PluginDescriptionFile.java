package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/**
 * Stand-in for the server API type of this name, not the real one: what a plugin's plugin.yml says.
 */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
