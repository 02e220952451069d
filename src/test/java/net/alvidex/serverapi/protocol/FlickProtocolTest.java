package net.alvidex.serverapi.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import net.alvidex.serverapi.FlickWaypoint;
import net.alvidex.serverapi.NotificationKind;

import org.junit.jupiter.api.Test;

/** The rules the protocol and the waypoint builder enforce. */
class FlickProtocolTest {

    static JsonObject parse(String json) {
        return FlickProtocol.parse(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void cleanStripsCodesAndControlsCollapsesSpaceAndCapsLength() {
        assertEquals("Hello world", Text.clean("  §aHel\u0000lo \t\u200B §lworld§ \n", 64));
        assertEquals("abc", Text.clean("abcdef", 3));
        assertEquals("", Text.clean(null, 3));
    }

    @Test
    void parseRejectsEmptyOversizedTooDeepAndBadType() {
        assertNull(FlickProtocol.parse(new byte[0]));
        assertNull(parse("{\"t\":\"x\",\"p\":\"" + "x".repeat(FlickProtocol.MAX_BYTES) + "\"}"));
        String deep = "[".repeat(FlickProtocol.MAX_DEPTH) + "]".repeat(FlickProtocol.MAX_DEPTH);
        assertNotNull(parse("{\"t\":\"x\",\"d\":" + deep.substring(1, deep.length() - 1) + "}"));
        assertNull(parse("{\"t\":\"x\",\"d\":" + deep + "}"));
        assertNotNull(parse("{\"t\":\"x\",\"s\":\"\\\"" + deep + "\"}")); // brackets in a string
        assertNull(parse("{\"type\":\"hello\"}"));
        assertNull(parse("{\"t\":1}"));
        assertNull(parse("{\"t\":\"" + "x".repeat(33) + "\"}"));
        assertNull(parse("[\"t\"]"));
    }

    @Test
    void parseHelloNeedsFlickAndAProtocolAndReadsAllowSwitches() {
        assertNull(FlickProtocol.parseHello(parse("{\"t\":\"hello\",\"client\":\"other\",\"proto\":1}")));
        assertNull(FlickProtocol.parseHello(parse("{\"t\":\"hello\",\"client\":\"flick\",\"proto\":0}")));
        FlickProtocol.ClientHello h = FlickProtocol.parseHello(parse(
                "{\"t\":\"hello\",\"client\":\"flick\",\"proto\":1,\"allow\":{\"notify\":false,\"rpc\":\"no\"}}"));
        assertEquals(Map.of("waypoints", true, "notify", false, "rpc", true, "mods", true), h.allow());
    }

    @Test
    void modulesAndNotifyValidateAndBound() {
        assertThrows(IllegalArgumentException.class,
                () -> FlickProtocol.modules(java.util.List.of("fps", "Bad id"), ""));
        JsonObject m = FlickProtocol.modules(Collections.nCopies(130, "fps"), "");
        assertEquals(FlickProtocol.MAX_DISABLED, m.getAsJsonArray("disable").size());
        assertThrows(IllegalArgumentException.class, () -> FlickProtocol.notify("§a ", "", null, 5000));
        assertEquals(1000, FlickProtocol.notify("t", "", null, 10).get("durationMs").getAsLong());
        assertEquals("info", FlickProtocol.notify("t", "", null, 10).get("kind").getAsString());
        assertEquals(15000, FlickProtocol.notify("t", "", NotificationKind.ERROR, 60_000).get("durationMs").getAsLong());
    }

    @Test
    void waypointBuilderRejectsBadInput() {
        assertThrows(IllegalArgumentException.class, () -> FlickWaypoint.builder("bad id"));
        FlickWaypoint.Builder b = FlickWaypoint.builder("spawn:1");
        assertThrows(IllegalArgumentException.class, () -> b.position(0, 5000, 0));
        assertThrows(IllegalArgumentException.class, () -> b.dimension("overworld"));
        assertThrows(IllegalArgumentException.class, () -> b.duration(Duration.ofHours(25)));
        assertThrows(IllegalStateException.class, b::build);
        assertEquals(0x123456, b.position(0, 0, 0).color(0xFF123456).build().color());
    }
}
