/*
 * Holds the state of one Flick client connection and serves it through the FlickPlayer interface.
 * Versions, capabilities and feature permissions come from the handshake hello. The module,
 * waypoint and mod-report fields are package-visible and mutable, so code in this package can
 * change them after construction.
 */
package net.alvidex.serverapi.internal;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.alvidex.serverapi.FlickFeature;
import net.alvidex.serverapi.FlickPlayer;
import net.alvidex.serverapi.protocol.FlickProtocol;

import org.bukkit.entity.Player;

/** Per-connection state for one Flick client. Created at handshake. */
final class Session implements FlickPlayer {

    final Player player;
    final FlickProtocol.ClientHello hello;
    final long handshakeTime;

    /**
     * Volatile, so a replaced set becomes visible to readers on other threads. It starts as a
     * read-only copy of the modules listed in the hello.
     */
    volatile Set<String> enabledModules;
    final Set<String> waypointIds = new LinkedHashSet<>();
    /** Modules the API explicitly disabled (survives world changes). */
    final Set<String> apiDisabled = new LinkedHashSet<>();
    String apiReason = "";
    /** What we last sent, so world changes only re-send when the computed set actually changed. */
    Set<String> sentDisabled = Set.of();

    /**
     * Null until a mod list is reported. getLastReportedMods wraps it in an Optional.
     */
    volatile List<String> lastMods;
    final Map<String, CompletableFuture<List<String>>> pendingMods = new LinkedHashMap<>();
    final Deque<String> pendingOrder = new ArrayDeque<>();

    Session(Player player, FlickProtocol.ClientHello hello, long handshakeTime) {
        this.player = player;
        this.hello = hello;
        this.handshakeTime = handshakeTime;
        // Copying into a LinkedHashSet keeps the client's order and drops duplicates before the
        // set is made read-only.
        this.enabledModules = Collections.unmodifiableSet(new LinkedHashSet<>(hello.modules()));
    }

    @Override public Player getPlayer() { return player; }
    @Override public UUID getUniqueId() { return player.getUniqueId(); }
    @Override public String getVersion() { return hello.version(); }
    @Override public String getMinecraftVersion() { return hello.mc(); }
    @Override public int getProtocolVersion() { return hello.proto(); }
    @Override public Set<String> getEnabledModules() { return enabledModules; }
    @Override public Set<String> getCapabilities() { return Collections.unmodifiableSet(hello.caps()); }

    @Override
    public boolean allows(FlickFeature feature) {
        Boolean b = hello.allow().get(feature.wire());
        // Only an explicit false refuses a feature. For example, an allow map with one feature set
        // to false refuses that one and allows every other.
        return b == null || b; // missing => allowed
    }

    @Override
    public Set<String> getWaypointIds() {
        // Returns a read-only snapshot, so callers never see later changes to the live waypoint
        // set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(waypointIds));
    }

    @Override
    public Set<String> getDisabledModules() {
        // Reports the set last sent to the client rather than apiDisabled, so it reflects what the
        // client was told.
        return sentDisabled;
    }

    @Override
    public Optional<List<String>> getLastReportedMods() {
        return Optional.ofNullable(lastMods);
    }

    @Override
    public long getHandshakeTime() {
        return handshakeTime;
    }

    @Override
    public String toString() {
        return "FlickPlayer{" + player.getName() + ", flick " + hello.version()
                + ", mc " + hello.mc() + "}";
    }
}
