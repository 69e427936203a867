// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
