// Stand-in for the Paper server (not Paper's code): an online player; records what the plugin sends it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private volatile World world;
    private volatile boolean online = true;

    /** Each plugin message sent to this player, as text. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The kick message, once kicked. */
    public volatile String kickMessage;

    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public World getWorld() {
        return world;
    }

    /** Host hook: moves the player. */
    public void setWorld(World world) {
        this.world = world;
    }

    /** Host hook: marks the player gone. */
    public void setOffline() {
        online = false;
    }

    public void kick(Component message) {
        if (!online) return;
        kickMessage = PlainTextComponentSerializer.plainText().serialize(message);
        server.print("[" + name + " kicked] " + kickMessage);
        server.quit(this);
    }

    /**
     * Like Paper, this throws when the plugin has not registered the channel for outgoing
     * messages, though Paper throws ChannelNotRegisteredException; unlike Paper, which drops the
     * message unless the client has registered the channel, this records it for any online player.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin channel not registered for outgoing messages: " + channel);
        }
        if (!online) return;
        String text = new String(message, StandardCharsets.UTF_8);
        received.add(text);
        server.print("[" + name + " <- " + channel + "] " + text);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
