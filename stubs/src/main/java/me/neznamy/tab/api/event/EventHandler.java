package me.neznamy.tab.api.event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
@FunctionalInterface
public interface EventHandler<E extends TabEvent> {

    void handle(E event);
}
