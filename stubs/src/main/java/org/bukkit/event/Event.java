package org.bukkit.event;

/**
 * Stand-in for the server API type of this name, not the real one: the base of events; the stand-in
 * server's plugin manager finds listeners by the event's class (no handler lists).
 */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
