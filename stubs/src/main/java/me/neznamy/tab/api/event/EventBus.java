package me.neznamy.tab.api.event;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface EventBus {

    <E extends TabEvent> void register(Class<E> type, EventHandler<E> handler);
}
