package org.bukkit.configuration;

/**
 * Stand-in for the server API type of this name, not the real one: thrown for text that is no valid configuration.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
