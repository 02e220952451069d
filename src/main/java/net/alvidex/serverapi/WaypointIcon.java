package net.alvidex.serverapi;

import java.util.Locale;

/** The icon rendered on a server-supplied waypoint. */
public enum WaypointIcon {
    PIN, FLAG, SWORD, STAR, CUBE, GLOBE, SKULL, HEART, USERS, LOCK, ARROW, CHEST;

    /** The lowercase token for this icon. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
