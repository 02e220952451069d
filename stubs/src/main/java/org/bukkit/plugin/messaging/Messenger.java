// Stand-in for the Paper server (not Paper's code): the plugin channels registered, in and out.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Registration> incoming = new CopyOnWriteArrayList<>();
    private final List<Registration> outgoing = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Registration(plugin, channel, null));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(r -> r.plugin() == plugin);
    }

    /** Host hook: whether {@code plugin} may send on {@code channel}. */
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Registration(plugin, channel, null));
    }

    /** Host hook: hands a client's message to each listener of its channel. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Registration r : incoming) {
            if (r.channel().equals(channel)) r.listener().onPluginMessageReceived(channel, player, message);
        }
    }
}
