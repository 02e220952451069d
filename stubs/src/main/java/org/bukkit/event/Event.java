// Stand-in for the Paper server (not Paper's code): an event, dispatched through its HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
