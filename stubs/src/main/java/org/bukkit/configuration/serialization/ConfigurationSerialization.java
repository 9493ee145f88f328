package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Stand-in for the server API type of this name, not the real one: rebuilds objects from maps whose "==" entry
 * names the class, through its constructor taking the map.
 */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {}

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object name = args.get(SERIALIZED_TYPE_KEY);
        if (name == null) throw new IllegalArgumentException("No " + SERIALIZED_TYPE_KEY + " in " + args);
        try {
            Constructor<?> constructor = Class.forName(name.toString()).getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return (ConfigurationSerializable) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot deserialize " + name, e);
        }
    }
}
