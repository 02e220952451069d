package net.alvidex.serverapi;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Facade over the Flick Server API. Obtain an instance via {@link #get()} once the
 * FlickServerAPI plugin has enabled.
 */
public interface FlickAPI {

    /**
     * The singleton API; throws {@link IllegalStateException} if the Flick Server API is not enabled.
     */
    static FlickAPI get() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value even if onDisable clears the holder at the same moment.
        FlickAPI api = Holder.instance;
        if (api == null) throw new IllegalStateException("FlickServerAPI is not enabled");
        return api;
    }

    /** Whether this player is currently running the Flick client. */
    boolean isFlick(Player player);

    /** The handle for a connected Flick player, or empty if not connected / not Flick. */
    Optional<FlickPlayer> getClient(Player player);

    /** A snapshot of all currently-connected Flick players. */
    Collection<FlickPlayer> getClients();

    // -------------------------------------------------------------------- waypoints

    /** Add or update a server-supplied waypoint. */
    boolean addWaypoint(Player player, FlickWaypoint waypoint);

    /** Remove one waypoint by id. */
    boolean removeWaypoint(Player player, String id);

    /** Remove every waypoint the server has placed for this player. */
    boolean clearWaypoints(Player player);

    // ------------------------------------------------------------------ module control

    /** Server-disable the given modules for this player. */
    boolean disableModules(Player player, Collection<String> modules, String reason);

    /** Lift a previous {@link #disableModules} for the given modules. */
    boolean enableModules(Player player, Collection<String> modules);

    /** Lift <em>all</em> server disables for this player. */
    boolean resetModules(Player player);

    // ------------------------------------------------------------------ notifications

    /** Enqueue an info toast with the default 5-second lifetime. */
    default boolean sendNotification(Player player, String title, String body) {
        // Only the five-argument overload needs implementing; this one fills in the INFO kind and
        // a five-second lifetime.
        return sendNotification(player, title, body, NotificationKind.INFO, Duration.ofSeconds(5));
    }

    /** Enqueue a toast. */
    boolean sendNotification(Player player, String title, String body, NotificationKind kind, Duration duration);

    // ------------------------------------------------------------------ rich presence

    /** Override the Discord Rich Presence lines. */
    boolean setRichPresence(Player player, String details, String state);

    /** Clear the Rich Presence override. */
    boolean clearRichPresence(Player player);

    // ------------------------------------------------------------------ detection

    /** Ask the client to report its loaded mods; the future completes with the mod ids. */
    CompletableFuture<List<String>> requestMods(Player player);

    /** Restore this player's client to a pristine state. */
    boolean reset(Player player);

    /** Plugin-internal slot for the API instance. */
    final class Holder {
        private Holder() {}

        /**
         * Volatile so an instance published by set on one thread is seen by get on any other
         * thread without locking. It stays null before enable and after disable.
         */
        static volatile FlickAPI instance;

        /**
         * Called with the implementation on enable and with null on disable. After a null, get
         * throws again.
         */
        public static void set(FlickAPI api) {
            instance = api;
        }
    }
}
