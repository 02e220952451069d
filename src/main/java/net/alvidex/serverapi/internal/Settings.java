/*
 * Turns a Bukkit configuration into a record of server settings. Module ids and client mod ids are
 * trimmed, lowercased and matched against the patterns in Text, and any id that fails is logged
 * and dropped. Per-world disabled-module lists keep config key order, and disabledFor merges one
 * of them with the global list. Durations and rate limits are clamped, so later code sees bounded
 * values.
 */
package net.alvidex.serverapi.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.alvidex.serverapi.NotificationKind;
import net.alvidex.serverapi.protocol.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record Settings(
        String serverName,
        Set<String> globalDisabled,
        Map<String, Set<String>> worldDisabled,
        String disabledReason,
        boolean welcomeEnabled,
        String welcomeTitle,
        String welcomeBody,
        NotificationKind welcomeKind,
        long welcomeDurationMs,
        boolean kickEnabled,
        Set<String> kickMods,
        String kickMessage,
        double ratePerSecond,
        double rateBurst,
        boolean debug
) {
    public static Settings from(FileConfiguration c, Logger log) {
        Set<String> global = modules(c.getStringList("disabled-modules.global"), "disabled-modules.global", log);
        Map<String, Set<String>> worlds = new LinkedHashMap<>();
        // The section is null when the config has no worlds block, which leaves the map empty.
        ConfigurationSection ws = c.getConfigurationSection("disabled-modules.worlds");
        if (ws != null) {
            // Passing false returns only direct child keys, so each key is a world name whose
            // value is read as a list.
            for (String w : ws.getKeys(false)) {
                worlds.put(w, modules(ws.getStringList(w), "disabled-modules.worlds." + w, log));
            }
        }
        Set<String> kick = new LinkedHashSet<>();
        for (String m : c.getStringList("kick-if-mods.mods")) {
            // Normalizing before matching accepts entries such as " OptiFine " as "optifine",
            // while "bad mod" still fails MOD_ID.
            String id = m.trim().toLowerCase(Locale.ROOT);
            if (Text.MOD_ID.matcher(id).matches()) kick.add(id);
            else log.warning("kick-if-mods.mods: ignoring invalid mod id '" + m + "'");
        }
        // The duration is clamped to 1000–15000, so 500 becomes 1000 and 20000 becomes 15000. Both
        // rate values have a floor of 1.0, so 0 or a negative number becomes 1.0.
        return new Settings(
                c.getString("server-name", ""),
                Collections.unmodifiableSet(global),
                Collections.unmodifiableMap(worlds),
                c.getString("disabled-modules.reason", ""),
                c.getBoolean("welcome.enabled", false),
                c.getString("welcome.title", "Welcome, {player}!"),
                c.getString("welcome.body", ""),
                NotificationKind.parse(c.getString("welcome.kind"), NotificationKind.INFO),
                Math.max(1000L, Math.min(15000L, c.getLong("welcome.duration-ms", 6000L))),
                c.getBoolean("kick-if-mods.enabled", false),
                Collections.unmodifiableSet(kick),
                c.getString("kick-if-mods.message", "Disallowed client mods: {mods}"),
                Math.max(1.0, c.getDouble("rate-limit.messages-per-second", 20.0)),
                Math.max(1.0, c.getDouble("rate-limit.burst", 40.0)),
                c.getBoolean("debug", false)
        );
    }

    /** Invalid ids are dropped, but never silently: each one is logged as a warning. */
    private static Set<String> modules(List<String> list, String path, Logger log) {
        Set<String> out = new LinkedHashSet<>();
        for (String m : list) {
            String id = m.trim().toLowerCase(Locale.ROOT);
            if (Text.MODULE_ID.matcher(id).matches()) out.add(id);
            else log.warning(path + ": ignoring invalid module id '" + m + "'");
        }
        return out;
    }

    /** Global plus the bucket for {@code world}. */
    public Set<String> disabledFor(String world) {
        // A fresh set is returned, so callers can change it without touching this record. A world
        // with no bucket yields just the global ids.
        Set<String> out = new LinkedHashSet<>(globalDisabled);
        Set<String> w = worldDisabled.get(world);
        if (w != null) out.addAll(w);
        return out;
    }
}
