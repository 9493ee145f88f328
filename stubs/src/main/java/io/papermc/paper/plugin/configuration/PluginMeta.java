package io.papermc.paper.plugin.configuration;

/**
 * Stand-in for the server API type of this name, not the real one: what a plugin's plugin.yml says.
 */
public interface PluginMeta {

    String getName();

    String getVersion();

    String getMainClass();
}
