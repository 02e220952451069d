package net.alvidex.serverapi;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Everything known about a connected Flick player. Obtained from {@link
 * FlickAPI#getClient(Player)} or {@link FlickAPI#getClients()}.
 */
public interface FlickPlayer {
    Player getPlayer();

    UUID getUniqueId();

    /** The Flick client version. */
    String getVersion();

    /** The Minecraft version the client is on. */
    String getMinecraftVersion();

    int getProtocolVersion();

    /** Module ids this player has enabled. */
    Set<String> getEnabledModules();

    /** Feature tokens of this player's client. */
    Set<String> getCapabilities();

    /** Whether this player's client may use {@code feature}. */
    boolean allows(FlickFeature feature);

    /** Waypoint ids the server has placed for this player and not yet cleared. */
    Set<String> getWaypointIds();

    /** Module ids the server has disabled for this player. */
    Set<String> getDisabledModules();

    /** Last mod list reported by the client, or empty if none. */
    Optional<List<String>> getLastReportedMods();

    /** Time of the handshake. */
    long getHandshakeTime();
}
