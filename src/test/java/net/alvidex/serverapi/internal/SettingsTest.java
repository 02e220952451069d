/*
 * Checks how Settings reads a config map: ids are trimmed and lowercased, invalid ids are dropped
 * with one log warning each, and out-of-range numbers are clamped. It also walks a TokenBucket
 * through a burst and its refill.
 */
package net.alvidex.serverapi.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.alvidex.serverapi.NotificationKind;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/** The config rules and the inbound rate limit. */
class SettingsTest {

    @Test
    void settingsDropInvalidIdsWithAWarningAndClamp() {
        // Every log record is captured, so the test can count the warnings about dropped ids.
        List<String> warnings = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Settings s = Settings.from(new FileConfiguration(Map.of(
                "disabled-modules", Map.of("global", List.of("FPS ", "bad-id"),
                        "worlds", Map.of("arena", List.of("zoom"))),
                "welcome", Map.of("kind", "Warning", "duration-ms", 99_999),
                "kick-if-mods", Map.of("mods", List.of("Xray", "bad mod")),
                "rate-limit", Map.of("messages-per-second", 0))), log);
        // "FPS " is trimmed and lowercased, and bad-id is dropped.
        assertEquals(Set.of("fps"), s.globalDisabled());
        // A world's set is the global set plus that world's own ids. A world with no entry gets
        // only the global set.
        assertEquals(Set.of("fps", "zoom"), s.disabledFor("arena"));
        assertEquals(Set.of("fps"), s.disabledFor("world"));
        assertEquals(Set.of("xray"), s.kickMods());
        // One warning for bad-id and one for "bad mod"; the ids that are only trimmed or
        // lowercased cause none.
        assertEquals(2, warnings.size());
        assertEquals(NotificationKind.WARNING, s.welcomeKind());
        // 99,999 is clamped to 15,000, and a kind is matched ignoring case.
        assertEquals(15_000, s.welcomeDurationMs());
        // A rate of 0 is raised to 1.0. The burst is not given and comes out as 40.
        assertEquals(1.0, s.ratePerSecond());
        assertEquals(40.0, s.rateBurst());
    }

    @Test
    void tokenBucketAllowsABurstThenRefills() {
        // The two starting tokens go at time 0. At two tokens per second with times in
        // milliseconds, 100 adds only 0.2 of a token, while 500 adds a full one, which is then
        // used up.
        TokenBucket bucket = new TokenBucket(2, 2, 0);
        assertTrue(bucket.tryTake(0));
        assertTrue(bucket.tryTake(0));
        assertFalse(bucket.tryTake(100));
        assertTrue(bucket.tryTake(500));
        assertFalse(bucket.tryTake(500));
    }
}
