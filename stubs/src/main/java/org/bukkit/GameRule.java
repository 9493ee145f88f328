package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: a named game rule with its value type.
 *
 * @param <T> the value type
 */
public final class GameRule<T> {

    private final String name;
    private final Class<T> type;

    GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
