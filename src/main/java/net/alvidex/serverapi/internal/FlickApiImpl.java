/*
 * Runs the server side of a plugin-message protocol with client players and serves the API calls
 * made by other plugins. Each inbound message on the channel first passes a per-player token
 * bucket, then parsing. A valid hello from a player with no session creates a Session; later state
 * and mods messages update that session. API methods look up the Session and send encoded
 * messages, moving the work to the main thread through onMain when called from another thread.
 * Disabled modules merge per-world config with API-disabled ids and are sent only when the set
 * changes, while mods requests are matched by nonce and time out.
 */
package net.alvidex.serverapi.internal;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.alvidex.serverapi.FlickAPI;
import net.alvidex.serverapi.FlickFeature;
import net.alvidex.serverapi.FlickPlayer;
import net.alvidex.serverapi.FlickWaypoint;
import net.alvidex.serverapi.NotificationKind;
import net.alvidex.serverapi.event.FlickPlayerJoinEvent;
import net.alvidex.serverapi.event.FlickPlayerQuitEvent;
import net.alvidex.serverapi.protocol.FlickProtocol;
import net.alvidex.serverapi.protocol.Text;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The FlickServerAPI implementation: plugin-message handshake, the {@link FlickAPI}
 * methods (marshalled to the main thread), per-player token buckets, malformed message
 * rejection, server-side module disabling and debug logging.
 */
public final class FlickApiImpl implements FlickAPI, PluginMessageListener, Listener {

    /**
     * The timeout task is scheduled in requestMods and fails the future only if its nonce is still
     * pending when it runs.
     */
    static final long MODS_TIMEOUT_TICKS = 200L; // 10s without a reply => TimeoutException

    private final Plugin plugin;
    /**
     * Volatile so a swap on reload is seen by other threads; readers copy it into a local so one
     * message is handled with a single Settings.
     */
    private volatile Settings settings;
    /**
     * Keyed by player UUID; an entry exists only after a hello that parsed and arrived while the
     * player was online.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Created on a player's first channel message, even before any handshake, and removed on quit
     * or shutdown.
     */
    private final Map<UUID, TokenBucket> buckets = new ConcurrentHashMap<>();
    /**
     * Incremented only inside the runnable in requestMods, which always runs on the main thread.
     */
    private long nonceCounter;

    // inbound traffic counters: rate-limited drops and rejected messages
    int droppedInbound;
    /**
     * Incremented for unparsable messages, for non-hello messages before a handshake, and for
     * rejected hellos.
     */
    int rejectedInbound;

    public FlickApiImpl(Plugin plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public Settings settings() { return settings; }
    public int inboundDropped() { return droppedInbound; }
    public int inboundRejected() { return rejectedInbound; }

    /** Swaps in new settings (after reload) and re-applies module disabling to open sessions. */
    public void updateSettings(Settings s) {
        this.settings = s;
        // Iterates a snapshot; recomputeModules sends nothing to sessions whose effective set did
        // not change.
        for (Session session : new ArrayList<>(sessions.values())) {
            recomputeModules(session);
        }
    }

    // ------------------------------------------------------------------ inbound messages

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!FlickProtocol.CHANNEL.equals(channel)) return;

        long now = System.currentTimeMillis();
        Settings s = settings;
        // Rate and burst are read only when the bucket is created, so a reload does not change
        // buckets that already exist.
        TokenBucket bucket = buckets.computeIfAbsent(
                player.getUniqueId(), u -> new TokenBucket(s.ratePerSecond(), s.rateBurst(), now));
        // Checked before parsing, so malformed messages also use up tokens.
        if (!bucket.tryTake(now)) {
            droppedInbound++;
            return;
        }

        JsonObject o = FlickProtocol.parse(message);
        if (o == null) {
            rejectedInbound++;
            debug("rejected malformed message from %s (%d bytes)", player.getName(),
                    message == null ? 0 : message.length);
            return;
        }
        String t = FlickProtocol.type(o);
        Session session = sessions.get(player.getUniqueId());

        // Before a session exists, only hello can create one; any other type counts as rejected.
        if (session == null) {
            if (t.equals("hello")) {
                handshake(player, o, now);
            } else {
                // no handshake yet: only hello is accepted
                rejectedInbound++;
            }
            return;
        }

        switch (t) {
            // Replaces the whole enabled set rather than merging it.
            case "state" -> session.enabledModules =
                    Collections.unmodifiableSet(FlickProtocol.parseState(o));
            case "mods" -> onMods(session, FlickProtocol.parseMods(o));
            // A second hello does not restart the session or resend the ack.
            case "hello" -> debug("ignoring repeated hello from %s", player.getName());
            default -> debug("ignoring unknown message '%s' from %s", t, player.getName());
        }
    }

    private void handshake(Player player, JsonObject o, long now) {
        FlickProtocol.ClientHello hello = FlickProtocol.parseHello(o);
        // The player may have left before this message is handled; such a hello creates no
        // session.
        if (hello == null || !player.isOnline()) {
            rejectedInbound++;
            return;
        }
        Session session = new Session(player, hello, now);
        sessions.put(player.getUniqueId(), session);

        Settings s = settings;
        // The ack goes out before the module list, the welcome notification and the join event.
        send(session, FlickProtocol.helloAck(s.serverName()));
        debug("handshake: %s uses Flick %s (mc %s, proto %d)",
                player.getName(), hello.version(), hello.mc(), hello.proto());

        // Send the configured disabled modules for the player's world.
        recomputeModules(session);

        // The title is checked after replacing {player} and cleaning it to MAX_TITLE; if nothing
        // is left, no welcome is sent.
        if (s.welcomeEnabled() && session.allows(FlickFeature.NOTIFICATIONS)) {
            String title = s.welcomeTitle().replace("{player}", player.getName());
            if (!Text.clean(title, FlickProtocol.MAX_TITLE).isEmpty()) {
                send(session, FlickProtocol.notify(title,
                        s.welcomeBody().replace("{player}", player.getName()),
                        s.welcomeKind(), s.welcomeDurationMs()));
            }
        }

        // Listeners run synchronously and may kick the player or otherwise remove the session,
        // which is why the check below compares against the current map entry.
        Bukkit.getPluginManager().callEvent(new FlickPlayerJoinEvent(session));

        if (s.kickEnabled() && !s.kickMods().isEmpty()
                && sessions.get(player.getUniqueId()) == session) { // still current handshake
            // The callback reads the settings field again, so a reload between request and reply
            // uses the new kick list; for example, kickMods {x} and reply [x, y] give bad = [x],
            // and {mods} becomes "x".
            requestMods(player).thenAccept(ids -> {
                List<String> bad = new ArrayList<>();
                for (String id : ids) {
                    if (settings.kickMods().contains(id)) bad.add(id);
                }
                // Guards against a reply that arrives after the player has gone offline.
                if (!bad.isEmpty() && player.isOnline()) {
                    plugin.getLogger().info("Kicking " + player.getName() + " for disallowed mods: " + bad);
                    player.kick(Component.text(settings.kickMessage()
                            .replace("{mods}", String.join(", ", bad))));
                }
            }).exceptionally(e -> null); // consumed; kick-check is best-effort
        }
    }

    private void onMods(Session session, FlickProtocol.ModsReply reply) {
        // Copied so later changes to the reply's list do not reach lastMods or the completed
        // future.
        List<String> ids = List.copyOf(reply.ids());
        if (!reply.denied()) {
            session.lastMods = ids; // keep the last *reported* mod list across timeouts/denials
        }
        // Match by echoed nonce; a reply without one answers the oldest outstanding request.
        String nonce = reply.nonce();
        // For example, with m1 and m2 pending, a reply carrying no nonce or an unknown one such as
        // m9 completes m1.
        if (nonce == null || !session.pendingMods.containsKey(nonce)) {
            nonce = session.pendingOrder.peekFirst();
        }
        // An unrequested reply still updates lastMods above, but completes nothing.
        if (nonce == null) return; // nothing is waiting for this reply
        session.pendingOrder.remove(nonce);
        CompletableFuture<List<String>> f = session.pendingMods.remove(nonce);
        // A denied reply completes the future with an empty list instead of failing it.
        if (f != null) f.complete(reply.denied() ? List.of() : ids);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Removed for every quitting player, because buckets are created for any sender on the
        // channel.
        buckets.remove(id);
        Session session = sessions.remove(id);
        if (session == null) return;
        for (var f : session.pendingMods.values()) {
            // Fails waiters such as the kick check, so they do not wait until the timeout.
            f.completeExceptionally(new IllegalStateException("player left"));
        }
        // With the map empty, the scheduled timeout tasks find no entry and do nothing.
        session.pendingMods.clear();
        Bukkit.getPluginManager().callEvent(new FlickPlayerQuitEvent(session));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Session session = sessions.get(e.getPlayer().getUniqueId());
        // Re-applies the world-specific config; nothing is sent if the effective set is the same
        // in both worlds.
        if (session != null) recomputeModules(session);
    }

    /** Flushes any waiting mod requests; called when the plugin disables. */
    public void shutdown() {
        for (Session s : sessions.values()) {
            for (var f : s.pendingMods.values()) {
                f.completeExceptionally(new IllegalStateException("plugin disabled"));
            }
        }
        // After this, isFlick returns false for every player.
        sessions.clear();
        buckets.clear();
    }

    // ------------------------------------------------------------------ helpers

    private void send(Session session, JsonObject msg) {
        session.player.sendPluginMessage(plugin, FlickProtocol.CHANNEL, FlickProtocol.encode(msg));
    }

    /**
     * Rebuilds the disabled-module set from the static config for the player's current world, merges
     * in the API-disabled modules, and sends the full set to the client only when it changed.
     */
    private void recomputeModules(Session session) {
        Settings s = settings;
        // Insertion order is config modules first, then API modules; an id in both appears once.
        Set<String> effective = new LinkedHashSet<>(s.disabledFor(session.player.getWorld().getName()));
        effective.addAll(session.apiDisabled);
        // For example, if worlds A and B both disable {x}, moving between them sends nothing.
        if (effective.equals(session.sentDisabled)) return;

        boolean wasEmpty = session.sentDisabled.isEmpty();
        session.sentDisabled = Collections.unmodifiableSet(effective);
        if (effective.isEmpty()) {
            // Only a reset is sent when the set becomes empty, not an empty module list.
            if (!wasEmpty) send(session, FlickProtocol.modulesReset());
        } else {
            // if the API set a reason use it, otherwise the config reason
            String reason = (!session.apiDisabled.isEmpty() && !session.apiReason.isEmpty())
                    ? session.apiReason : s.disabledReason();
            send(session, FlickProtocol.modules(effective, reason));
        }
    }

    private Session session(Player player) {
        // A null player gives no session, so the API methods return false or an empty result.
        return player == null ? null : sessions.get(player.getUniqueId());
    }

    /** Runs the action on the main thread; off-thread callers get whether the player currently has a session. */
    private boolean onMain(Player player, Supplier<Boolean> action) {
        if (Bukkit.isPrimaryThread()) {
            // On the main thread the caller gets the action's real result.
            return action.get();
        }
        // Off-thread, the action runs later and its result is discarded, so the return value only
        // says whether a session existed at call time; for example, a waypoint refused for the
        // limit still returns true there.
        Bukkit.getScheduler().runTask(plugin, action::get);
        return player != null && isFlick(player);
    }

    private void debug(String fmt, Object... args) {
        if (settings.debug()) plugin.getLogger().info("[debug] " + String.format(fmt, args));
    }

    // ------------------------------------------------------------------ FlickAPI

    @Override
    public boolean isFlick(Player player) {
        return session(player) != null;
    }

    @Override
    public Optional<FlickPlayer> getClient(Player player) {
        return Optional.ofNullable(session(player));
    }

    @Override
    public Collection<FlickPlayer> getClients() {
        // Returns a snapshot that does not change as players join or quit.
        return List.copyOf(sessions.values());
    }

    @Override
    public boolean addWaypoint(Player player, FlickWaypoint waypoint) {
        // Checked on the calling thread, so a null waypoint throws there and not inside the
        // deferred task.
        Objects.requireNonNull(waypoint, "waypoint");
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            // An id that is already present may be sent again even at the limit, since it adds no
            // new entry.
            if (!s.waypointIds.contains(waypoint.id()) && s.waypointIds.size() >= FlickProtocol.MAX_WAYPOINTS) {
                plugin.getLogger().warning("Waypoint limit (" + FlickProtocol.MAX_WAYPOINTS + ") reached for "
                        + player.getName() + "; ignoring " + waypoint.id());
                return false;
            }
            s.waypointIds.add(waypoint.id());
            send(s, FlickProtocol.waypointAdd(waypoint));
            return true;
        });
    }

    @Override
    public boolean removeWaypoint(Player player, String waypointId) {
        // Built on the calling thread, before the main-thread task.
        JsonObject msg = FlickProtocol.waypointRemove(waypointId);
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            // Sends the remove even if the id was never added.
            s.waypointIds.remove(waypointId);
            send(s, msg);
            return true;
        });
    }

    @Override
    public boolean clearWaypoints(Player player) {
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            s.waypointIds.clear();
            send(s, FlickProtocol.waypointClear());
            return true;
        });
    }

    @Override
    public boolean disableModules(Player player, Collection<String> moduleIds, String reason) {
        List<String> ids = validModules(moduleIds);
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            s.apiDisabled.addAll(ids);
            // A null reason keeps the previous API reason.
            if (reason != null) s.apiReason = Text.clean(reason, FlickProtocol.MAX_REASON);
            recomputeModules(s);
            return true;
        });
    }

    @Override
    public boolean enableModules(Player player, Collection<String> moduleIds) {
        List<String> ids = validModules(moduleIds);
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            ids.forEach(s.apiDisabled::remove);
            // The reason is kept while any API-disabled module remains.
            if (s.apiDisabled.isEmpty()) s.apiReason = "";
            recomputeModules(s);
            return true;
        });
    }

    @Override
    public boolean resetModules(Player player) {
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            s.apiDisabled.clear();
            s.apiReason = "";
            recomputeModules(s);
            return true;
        });
    }

    /**
     * Validates module ids synchronously: a bad id throws at the call site instead
     * of being silently dropped inside the deferred main-thread task.
     */
    private static List<String> validModules(Collection<String> ids) {
        List<String> out = new ArrayList<>();
        // A null collection throws at once.
        for (String id : Objects.requireNonNull(ids, "moduleIds")) {
            if (id == null || !Text.MODULE_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid Flick module id: " + id);
            }
            out.add(id);
        }
        // Counted before duplicates are merged, so repeated ids count toward the limit.
        if (out.size() > FlickProtocol.MAX_DISABLED) {
            throw new IllegalArgumentException("Too many module ids (max " + FlickProtocol.MAX_DISABLED + ")");
        }
        return out;
    }

    @Override
    public boolean sendNotification(Player player, String title, String body, NotificationKind kind,
                                    Duration duration) {
        JsonObject msg = FlickProtocol.notify(title, body, kind,
                duration == null ? 5000L : duration.toMillis());
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            send(s, msg);
            return true;
        });
    }

    @Override
    public boolean setRichPresence(Player player, String details, String state) {
        JsonObject msg = FlickProtocol.rpc(details, state);
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            send(s, msg);
            return true;
        });
    }

    @Override
    public boolean clearRichPresence(Player player) {
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            send(s, FlickProtocol.rpcReset());
            return true;
        });
    }

    @Override
    public CompletableFuture<List<String>> requestMods(Player player) {
        CompletableFuture<List<String>> f = new CompletableFuture<>();
        Runnable r = () -> {
            Session s = session(player);
            if (s == null) {
                f.completeExceptionally(new IllegalStateException(player.getName() + " is not using Flick"));
                return;
            }
            // Nonces are m1, m2, … and are shared across all players, so they never repeat within
            // a server run.
            String nonce = "m" + (++nonceCounter);
            s.pendingMods.put(nonce, f);
            s.pendingOrder.addLast(nonce);
            send(s, FlickProtocol.modsRequest(nonce));
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Fails the future only if no reply or quit has already taken the nonce.
                if (s.pendingMods.remove(nonce) != null) {
                    s.pendingOrder.remove(nonce);
                    f.completeExceptionally(new TimeoutException(
                            "no mods reply from " + player.getName()));
                }
            }, MODS_TIMEOUT_TICKS);
        };
        if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(plugin, r);
        return f;
    }

    @Override
    public boolean reset(Player player) {
        return onMain(player, () -> {
            Session s = session(player);
            if (s == null) return false;
            s.waypointIds.clear();
            s.apiDisabled.clear();
            s.apiReason = "";
            send(s, FlickProtocol.reset());
            // Cleared after sending reset so recomputeModules sees a change and resends
            // config-disabled modules; for example, with {x} disabled in the world, {x} is sent
            // again, while an empty config sends nothing more.
            s.sentDisabled = Set.of(); // explicit clean slate
            recomputeModules(s);
            return true;
        });
    }
}
