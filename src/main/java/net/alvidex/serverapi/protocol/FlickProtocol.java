/*
 * Defines the wire format of the flick:api channel and holds no mutable state. Inbound bytes pass
 * through parse, which checks size, nesting depth and the string type field t; the returned
 * envelope can then go to type and to the hello, state or mods readers. Outbound messages are JSON
 * objects tagged with t by the private msg helper, with user text cleaned and clamped. They are
 * turned into bytes through encode, which enforces the same byte cap.
 */
package net.alvidex.serverapi.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.alvidex.serverapi.FlickWaypoint;
import net.alvidex.serverapi.NotificationKind;

/**
 * The Flick plugin-channel protocol: channel name, limits, validation helpers and message builders.
 */
public final class FlickProtocol {

    private FlickProtocol() {}

    public static final String CHANNEL = "flick:api";
    public static final int PROTOCOL = 1;

    /**
     * Payload cap. Larger messages are rejected rather than silently truncated.
     */
    public static final int MAX_BYTES = 32_767;

    // --- Limits ----------------------------------------------------------------------------
    public static final int MAX_WAYPOINTS = 200;
    public static final int MAX_DISABLED = 128;
    public static final int MAX_TITLE = 64;
    public static final int MAX_BODY = 160;
    public static final int MAX_RPC = 64;
    public static final int MAX_REASON = 96;
    public static final int MAX_SERVER_NAME = 32;

    /** Maximum accepted container nesting depth of inbound JSON. */
    static final int MAX_DEPTH = 16;

    // --- Inbound parsing -------------------------------------------------------------------

    /**
     * Parses an inbound payload down to its envelope, or {@code null} if it is malformed. Length
     * and nesting depth are checked before the payload is converted and parsed.
     */
    public static JsonObject parse(byte[] data) {
        // Rejecting by length before decoding means oversized input is never turned into a String;
        // the cap counts UTF-8 bytes, not characters.
        if (data == null || data.length == 0 || data.length > MAX_BYTES) return null;
        // Depth is measured on the raw bytes before parsing, so a deeply nested payload is refused
        // without recursing in the parser.
        if (nestingDepth(data) > MAX_DEPTH) return null;
        try {
            JsonElement el = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            if (!el.isJsonObject()) return null;
            JsonObject o = el.getAsJsonObject();
            JsonElement t = o.get("t");
            // The type tag must be a JSON string of at most 32 characters; a number, an object or
            // a missing t makes the whole payload malformed.
            if (t == null || !t.isJsonPrimitive() || !t.getAsJsonPrimitive().isString()
                    || t.getAsString().length() > 32) return null;
            return o;
        } catch (RuntimeException | StackOverflowError e) {
            // Any parser failure, including a stack overflow, maps to the same null result as
            // malformed input.
            return null;
        }
    }

    /** Max container nesting depth, computed over the raw bytes with string states respected. */
    static int nestingDepth(byte[] data) {
        int depth = 0;
        int max = 0;
        boolean inString = false;
        boolean escaped = false;
        for (byte b : data) {
            // Brackets inside strings are ignored: for {"a":"[[["} the scan counts one level, and
            // an escaped quote does not end the string.
            if (inString) {
                if (escaped) escaped = false;
                else if (b == '\\') escaped = true;
                else if (b == '"') inString = false;
                continue;
            }
            switch (b) {
                case '"' -> inString = true;
                // max keeps the deepest point ever reached, so [[],[]] returns 2 even though depth
                // ends at 0.
                case '{', '[' -> { depth++; if (depth > max) max = depth; }
                case '}', ']' -> depth--;
                default -> { }
            }
        }
        return max;
    }

    public static String type(JsonObject o) {
        // Relies on parse having already confirmed that t is a string; an object without t throws
        // here.
        return o.get("t").getAsString();
    }

    /** Inbound {@code hello}: the client's version info, modules, capabilities and {@code allow} switches. */
    public record ClientHello(int proto, String version, String mc, Set<String> modules,
                              Set<String> caps, Map<String, Boolean> allow) {}

    /** Inbound {@code hello}, or {@code null} if it is not from a Flick client with a valid protocol. */
    public static ClientHello parseHello(JsonObject o) {
        // Anything but the exact client string flick, including a missing value or one over 16
        // characters, rejects the hello.
        if (!"flick".equals(rawString(o, "client", 16))) return null;
        // intValue yields 0 for missing, non-numeric or out-of-range values, so those fail the
        // proto check; 1.7 truncates to 1 and passes.
        int proto = intValue(o, "proto", 0);
        if (proto < 1) return null;
        // When allow is absent or not an object the map stays empty, and only the four listed keys
        // are ever copied into it.
        Map<String, Boolean> allow = new LinkedHashMap<>();
        JsonElement allowEl = o.get("allow");
        if (allowEl != null && allowEl.isJsonObject()) {
            for (String k : List.of("waypoints", "notify", "rpc", "mods")) {
                JsonElement v = allowEl.getAsJsonObject().get(k);
                // each switch is allowed unless explicitly set to false
                allow.put(k, v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()
                        || v.getAsBoolean());
            }
        }
        // Version and mc strings over 64 and 32 characters are discarded as null before cleaning
        // rather than cut.
        return new ClientHello(
                proto,
                Text.clean(rawString(o, "version", 64), 32),
                Text.clean(rawString(o, "mc", 32), 16),
                stringSet(o, "modules", Text.MODULE_ID, 256),
                stringSet(o, "caps", Text.MODULE_ID, 32),
                allow);
    }

    /**
     * Uses the same module-id pattern and 256-entry cap as the hello reader.
     */
    public static Set<String> parseState(JsonObject o) {
        return stringSet(o, "modules", Text.MODULE_ID, 256);
    }

    /** Inbound {@code mods} reply, with its (validated) echo nonce. */
    public record ModsReply(String nonce, List<String> ids, boolean denied) {}

    public static ModsReply parseMods(JsonObject o) {
        String nonce = rawString(o, "nonce", 32);
        // An invalid nonce is dropped to null instead of rejecting the reply, so the id list is
        // still returned.
        if (nonce != null && !Text.NONCE.matcher(nonce).matches()) nonce = null;
        JsonElement d = o.get("denied");
        // Only a literal JSON true sets denied; the string "true" or a number counts as false.
        boolean denied = d != null && d.isJsonPrimitive() && d.getAsJsonPrimitive().isBoolean()
                && d.getAsBoolean();
        // The set removes duplicate ids while keeping first-seen order before it is copied into a
        // list.
        return new ModsReply(nonce, new ArrayList<>(stringSet(o, "ids", Text.MOD_ID, 1024)), denied);
    }

    // --- Outbound messages -----------------------------------------------------------------

    public static JsonObject helloAck(String serverName) {
        JsonObject o = msg("hello");
        o.addProperty("proto", PROTOCOL);
        String n = Text.clean(serverName, MAX_SERVER_NAME);
        // The server key is left out entirely when the cleaned name is empty.
        if (!n.isEmpty()) o.addProperty("server", n);
        return o;
    }

    public static JsonObject waypointAdd(FlickWaypoint w) {
        JsonObject o = msg("waypoint_add");
        o.addProperty("id", w.id());
        o.addProperty("name", w.name());
        o.addProperty("x", w.x());
        o.addProperty("y", w.y());
        o.addProperty("z", w.z());
        o.addProperty("dimension", w.dimension());
        // Written as six uppercase hex digits: 0x00FF80 becomes #00FF80 and 255 becomes #0000FF.
        o.addProperty("color", String.format("#%06X", w.color()));
        if (w.icon() != null) o.addProperty("icon", w.icon().id());
        o.addProperty("beam", w.beam());
        // temporary is sent only when true and durationMs only when positive; otherwise both keys
        // are absent.
        if (w.temporary()) o.addProperty("temporary", true);
        if (w.durationMs() > 0) o.addProperty("durationMs", w.durationMs());
        return o;
    }

    public static JsonObject waypointRemove(String id) {
        JsonObject o = msg("waypoint_remove");
        o.addProperty("id", Text.requireId(id, "waypoint id"));
        return o;
    }

    public static JsonObject waypointClear() {
        return msg("waypoint_clear");
    }

    /**
     * Builds the {@code modules} message. Ids are validated with the module-id rule and an invalid
     * id throws; at most {@link #MAX_DISABLED} ids are sent.
     */
    public static JsonObject modules(Collection<String> disabled, String reason) {
        JsonObject o = msg("modules");
        JsonArray a = new JsonArray();
        int n = 0;
        for (String id : disabled) {
            // Validation runs before the cap test, so the 129th id is still checked even though it
            // is not sent.
            if (!Text.MODULE_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid Flick module id: " + id);
            }
            // n counts ids taken so far; the post-increment lets exactly 128 through and stops at
            // the next one.
            if (n++ >= MAX_DISABLED) break;
            a.add(id);
        }
        o.add("disable", a);
        String r = Text.clean(reason, MAX_REASON);
        // As with the server name, an empty cleaned reason leaves the key out.
        if (!r.isEmpty()) o.addProperty("reason", r);
        return o;
    }

    public static JsonObject modulesReset() {
        return msg("modules_reset");
    }

    public static JsonObject notify(String title, String body, NotificationKind kind, long durationMs) {
        String t = Text.clean(title, MAX_TITLE);
        // The emptiness check runs on the cleaned title, not on the raw argument.
        if (t.isEmpty()) throw new IllegalArgumentException("Notification title must not be empty");
        JsonObject o = msg("notify");
        o.addProperty("title", t);
        o.addProperty("body", Text.clean(body, MAX_BODY));
        o.addProperty("kind", (kind == null ? NotificationKind.INFO : kind).id());
        // Duration is clamped to 1000–15000 ms: 200 becomes 1000, 60000 becomes 15000, and 5000 is
        // unchanged.
        o.addProperty("durationMs", Math.max(1000, Math.min(15000, durationMs)));
        return o;
    }

    public static JsonObject rpc(String details, String state) {
        JsonObject o = msg("rpc");
        o.addProperty("details", Text.clean(details, MAX_RPC));
        o.addProperty("state", Text.clean(state, MAX_RPC));
        return o;
    }

    public static JsonObject rpcReset() {
        return msg("rpc_reset");
    }

    public static JsonObject modsRequest(String nonce) {
        JsonObject o = msg("mods_request");
        // A null nonce sends the request without one; a non-null nonce must match the pattern that
        // parseMods applies to the echo.
        if (nonce != null) {
            if (!Text.NONCE.matcher(nonce).matches()) throw new IllegalArgumentException("Invalid nonce");
            o.addProperty("nonce", nonce);
        }
        return o;
    }

    public static JsonObject reset() {
        return msg("reset");
    }

    /** Serializes an outbound message, enforcing {@link #MAX_BYTES}. */
    public static byte[] encode(JsonObject o) {
        // The limit applies to encoded UTF-8 bytes, so multi-byte characters count more than once
        // toward 32,767.
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        if (b.length > MAX_BYTES) {
            throw new IllegalArgumentException("Flick message too large: " + b.length + " bytes");
        }
        return b;
    }

    private static JsonObject msg(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    // --- Shared parsing helpers ------------------------------------------------------------

    static String rawString(JsonObject o, String key, int max) {
        JsonElement e = o.get(key);
        // Numbers and booleans are not coerced to text; they read as absent.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        String s = e.getAsString();
        // Over-long values become null rather than truncated.
        return s.length() > max ? null : s;
    }

    static int intValue(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return def;
        double d = e.getAsDouble();
        // Only finite values from 0 to 1000 are accepted, then truncated toward zero; -1, 1001 and
        // NaN all return def.
        return Double.isFinite(d) && d >= 0 && d <= 1000 ? (int) d : def;
    }

    /**
     * Reads a string list: missing/malformed field → empty set, entries over 64 chars or not
     * matching {@code p} are silently dropped, count capped at {@code max}.
     */
    static Set<String> stringSet(JsonObject o, String key, Pattern p, int max) {
        Set<String> out = new LinkedHashSet<>();
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement x : e.getAsJsonArray()) {
            // The cap is checked before each element, so skipped entries never take a slot and
            // duplicates count once.
            if (out.size() >= max) break;
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString()) continue;
            String s = x.getAsString();
            // The 64-character bound applies whatever p would allow.
            if (s.length() <= 64 && p.matcher(s).matches()) out.add(s);
        }
        return out;
    }
}
