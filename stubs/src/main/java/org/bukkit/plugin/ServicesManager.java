package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server API type of this name, not the real one: services that plugins register
 * for others, by type.
 */
public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
