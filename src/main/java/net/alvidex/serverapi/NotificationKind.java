package net.alvidex.serverapi;

import java.util.Locale;

/** The kind of a toast, which sets its look on the client. */
public enum NotificationKind {
    INFO, SUCCESS, WARNING, ERROR;

    /** The lowercase wire token for this kind. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The kind whose id matches {@code s} ignoring case, else {@code def}. */
    public static NotificationKind parse(String s, NotificationKind def) {
        for (NotificationKind k : values()) {
            if (k.id().equalsIgnoreCase(s)) return k;
        }
        return def;
    }
}
