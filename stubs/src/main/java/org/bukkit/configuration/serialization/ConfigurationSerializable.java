package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Stand-in for the server API type of this name, not the real one: an object that can be written as a map.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
