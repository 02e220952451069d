/*
 * Bukkit event that carries the Flick player object of a leaving client. getPlayer reads the
 * Bukkit player through it, and one static handler list is shared by every instance.
 */
package net.alvidex.serverapi.event;

import net.alvidex.serverapi.FlickPlayer;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a Flick client player leaves (or disconnects). */
public class FlickPlayerQuitEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final FlickPlayer client;

    public FlickPlayerQuitEvent(FlickPlayer client) {
        this.client = client;
    }

    public FlickPlayer getClient() {
        return client;
    }

    public Player getPlayer() {
        return client.getPlayer();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by reflection when listeners register for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
