// Stand-in for the Paper server (not Paper's code): the handlers of one event type, in priority order.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    /** One registered listener method. */
    public record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Host hook: adds a handler, keeping priority order. */
    public synchronized void register(Handler h) {
        handlers.add(h);
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Host hook: the handlers, LOWEST first. */
    public List<Handler> handlers() {
        return handlers;
    }

    /** Host hook: drops every handler of {@code plugin}, as when it disables. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.handlers.removeIf(h -> h.plugin() == plugin);
    }
}
