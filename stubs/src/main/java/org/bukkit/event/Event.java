// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event;

/**
 * Something that happened; synchronous events are called on the main thread, asynchronous
 * ones never are.
 */
public abstract class Event {

    private String name;
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
