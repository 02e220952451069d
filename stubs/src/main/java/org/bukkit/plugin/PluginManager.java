// Stand-in for the Paper server (not Paper's code): registers listeners and calls events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final Server server;

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Puts each of the listener's @EventHandler methods in its event's HandlerList. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1) continue;
            try {
                HandlerList list = (HandlerList) m.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                m.setAccessible(true);
                list.register(new HandlerList.Handler(plugin, listener, m, h.priority()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not an event handler: " + m, e);
            }
        }
    }

    /** Calls the event's handlers in priority order; one that throws is logged and the rest still run. */
    public void callEvent(Event event) {
        for (HandlerList.Handler h : event.getHandlers().handlers()) {
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
