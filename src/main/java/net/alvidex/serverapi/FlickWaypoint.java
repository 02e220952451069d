/*
 * Holds one waypoint as immutable fields, which can only be filled through Builder. Builder checks
 * the id when it is created, and checks dimension, position and duration in their setters, so bad
 * input throws IllegalArgumentException at the call that supplied it. build refuses a builder that
 * never received a position. It then copies every field, passing the name through Text.clean with
 * MAX_NAME. Later changes to the builder do not affect waypoints already built.
 */
package net.alvidex.serverapi;

import java.time.Duration;
import java.util.Objects;

import net.alvidex.serverapi.protocol.Text;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A server-supplied waypoint. Build one with {@link #builder(String)}. The builder rejects
 * out-of-range coordinates and invalid ids or dimensions, and the name is cleaned with
 * {@link Text#clean} on construction.
 *
 * <pre>{@code
 * FlickWaypoint wp = FlickWaypoint.builder("spawn:recall")
 *         .name("Lobby")
 *         .location(spawnLocation)
 *         .world(player.getWorld())
 *         .color(0x00FF88)
 *         .icon(WaypointIcon.FLAG)
 *         .temporary(true)
 *         .duration(Duration.ofMinutes(5))
 *         .build();
 * api.addWaypoint(player, wp);
 * }</pre>
 */
public final class FlickWaypoint {
    /** Maximum waypoint name length. */
    public static final int MAX_NAME = 48;

    private final String id;
    private final String name;
    private final String dimension;
    private final double x, y, z;
    private final int color;
    private final WaypointIcon icon;
    private final boolean beam;
    private final boolean temporary;
    private final long durationMs;

    private FlickWaypoint(Builder b) {
        this.id = b.id;
        this.name = Text.clean(b.name, MAX_NAME);
        this.dimension = b.dimension;
        this.x = b.x;
        this.y = b.y;
        this.z = b.z;
        this.color = b.color & 0xFFFFFF;
        // Stays null unless Builder.icon was given a value.
        this.icon = b.icon;
        this.beam = b.beam;
        this.temporary = b.temporary;
        this.durationMs = b.durationMs;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String dimension() {
        return dimension;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public int color() {
        return color;
    }

    public WaypointIcon icon() {
        return icon;
    }

    public boolean beam() {
        return beam;
    }

    public boolean temporary() {
        return temporary;
    }

    public long durationMs() {
        return durationMs;
    }

    /** Bukkit world key, e.g. {@code "minecraft:overworld"} — the value {@link Builder#world}/{@link
     * Builder#dimension} expects. */
    public static String dimensionOf(World world) {
        // Gives the namespaced key as "namespace:key". A null world fails here with
        // NullPointerException, before dimension runs its own null check.
        return world.getKey().asString();
    }

    /** Fluent builder. {@code id} and a position ({@link #location}/{@link #position}) are required. */
    public static final class Builder {
        private final String id;
        private String name = "";
        /**
         * These are the defaults when the caller never sets them: the overworld key, a light blue
         * colour and a visible beam.
         */
        private String dimension = "minecraft:overworld";
        private double x, y, z;
        /**
         * The coordinates default to 0, so this flag is what tells an explicit origin apart from
         * no position at all, which build checks.
         */
        private boolean positioned;
        private int color = 0x7CC4FF;
        private WaypointIcon icon;
        private boolean beam = true;
        private boolean temporary;
        private long durationMs;

        private Builder(String id) {
            // This check runs inside builder(id), so a bad id throws before any other setter is
            // called.
            if (id == null || !Text.ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Waypoint id must match [A-Za-z0-9_.:-]{1,64}: " + id);
            }
            this.id = id;
        }

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name, "name");
            return this;
        }

        /** Position (and dimension) from a Bukkit {@link Location}. */
        public Builder location(Location loc) {
            Objects.requireNonNull(loc, "location");
            // A Location with no world keeps whatever dimension is already set. A later world or
            // dimension call still overrides the dimension set here.
            if (loc.getWorld() != null) dimension(dimensionOf(loc.getWorld()));
            return position(loc.getX(), loc.getY(), loc.getZ());
        }

        public Builder position(double x, double y, double z) {
            // For example, y = 5000 and NaN are rejected, while x = -30,000,000 passes because
            // only an absolute value above the limit fails.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                    || y < -2048.0 || y > 4096.0) {
                throw new IllegalArgumentException("Waypoint position out of range: " + x + ", " + y + ", " + z);
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.positioned = true;
            return this;
        }

        public Builder dimension(String dimension) {
            if (dimension == null || !Text.DIMENSION.matcher(dimension).matches()) {
                throw new IllegalArgumentException("Invalid dimension key: " + dimension);
            }
            this.dimension = dimension;
            return this;
        }

        public Builder world(World world) {
            return dimension(dimensionOf(world));
        }

        /** RGB color; bits above the low 24 are dropped. */
        public Builder color(int rgb) {
            // For example, 0xFF123456 is stored as 0x123456.
            this.color = rgb & 0xFFFFFF;
            return this;
        }

        public Builder color(Color c) {
            return color(c.asRGB());
        }

        public Builder icon(WaypointIcon icon) {
            this.icon = icon;
            return this;
        }

        public Builder beam(boolean beam) {
            this.beam = beam;
            return this;
        }

        /** Mark this waypoint as temporary. */
        public Builder temporary(boolean temporary) {
            this.temporary = temporary;
            return this;
        }

        /** Waypoint duration, 0..24h; {@code null} means zero. */
        public Builder duration(Duration d) {
            // For example, Duration.ofMinutes(5) gives 300000 ms, and exactly 24h (86400000) is
            // still accepted. Duration.toMillis itself throws ArithmeticException for durations
            // too large for a long.
            long ms = d == null ? 0 : d.toMillis();
            if (ms < 0 || ms > 86400000L) {
                throw new IllegalArgumentException("duration must be 0..24h");
            }
            this.durationMs = ms;
            return this;
        }

        public FlickWaypoint build() {
            // A builder can be built more than once, and each call returns a separate instance
            // that reflects the builder's state at that moment.
            if (!positioned) throw new IllegalStateException("Waypoint " + id + " has no position (call location() or position())");
            return new FlickWaypoint(this);
        }
    }
}
