// Stand-in for the Paper server (not Paper's code): marks a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
