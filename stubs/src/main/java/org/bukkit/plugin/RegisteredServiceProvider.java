package org.bukkit.plugin;

/**
 * Stand-in for the server API type of this name, not the real one: a service registered by a plugin.
 */
public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {

    public T getProvider() {
        return provider;
    }
}
