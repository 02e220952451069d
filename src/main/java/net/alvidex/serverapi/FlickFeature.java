package net.alvidex.serverapi;

/**
 * A feature a server can grant a connected Flick client.
 */
public enum FlickFeature {
    WAYPOINTS("waypoints"),
    NOTIFICATIONS("notify"),
    RICH_PRESENCE("rpc"),
    MOD_LIST("mods");

    private final String wire;

    FlickFeature(String wire) {
        this.wire = wire;
    }

    /** The lowercase wire token for this feature. */
    public String wire() {
        return wire;
    }
}
