/*
 * Handles the flick admin command and its tab completion. With no argument it runs list, which
 * prints each known Flick client against the online player count. info resolves an exact online
 * name, then the Flick client for it, and prints its versions, handshake time, modules, waypoint
 * count, refused feature categories and reported-mod count. reload asks the plugin to reload its
 * settings.
 */
package net.alvidex.serverapi.internal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.alvidex.serverapi.FlickFeature;
import net.alvidex.serverapi.FlickPlayer;
import net.alvidex.serverapi.FlickServerPlugin;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /flick} admin command: list clients, inspect one, reload config. */
public final class FlickCommand implements TabExecutor {

    private final FlickServerPlugin plugin;

    public FlickCommand(FlickServerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The first argument is lowercased with the root locale, so neither case nor the default
        // locale affects the match. An empty argument list falls back to list.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        FlickApiImpl api = plugin.api();

        switch (sub) {
            case "list" -> {
                Collection<FlickPlayer> clients = api.getClients();
                // The count covers all online players, so 2 Flick clients among 5 players prints
                // 2/5.
                int online = Bukkit.getOnlinePlayers().size();
                sender.sendMessage(Component.text("Flick players: " + clients.size() + "/" + online,
                        NamedTextColor.AQUA));
                for (FlickPlayer c : clients) {
                    sender.sendMessage(Component.text(" - " + c.getPlayer().getName() + "  ", NamedTextColor.WHITE)
                            .append(Component.text("Flick " + c.getVersion() + " · MC " + c.getMinecraftVersion(),
                                    NamedTextColor.GRAY)));
                }
            }
            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /" + label + " info <player>", NamedTextColor.RED));
                    // Early returns still report true so Bukkit prints no usage text of its own.
                    return true;
                }
                // This needs the full name of an online player. A partial name gives null and the
                // not-online message.
                Player p = Bukkit.getPlayerExact(args[1]);
                if (p == null) {
                    sender.sendMessage(Component.text("Player not online: " + args[1], NamedTextColor.RED));
                    return true;
                }
                Optional<FlickPlayer> client = api.getClient(p);
                if (client.isEmpty()) {
                    sender.sendMessage(Component.text(p.getName() + " is not using Flick Client (or disabled the server API).",
                            NamedTextColor.YELLOW));
                    return true;
                }
                FlickPlayer c = client.get();
                // collect the feature categories the client refuses
                List<String> refused = new ArrayList<>();
                // A category counts as refused only when allows returns false. With Session,
                // features absent from the client's allow map count as allowed and are not listed.
                for (FlickFeature f : FlickFeature.values()) {
                    if (!c.allows(f)) refused.add(f.name().toLowerCase(Locale.ROOT));
                }
                line(sender, "Player", p.getName());
                line(sender, "Flick", c.getVersion() + " (protocol " + c.getProtocolVersion() + ")");
                line(sender, "Minecraft", c.getMinecraftVersion());
                // A new formatter is built on each call and uses the server's default time zone.
                // The handshake time is read as epoch milliseconds.
                line(sender, "Since", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(c.getHandshakeTime())));
                line(sender, "Enabled modules (" + c.getEnabledModules().size() + ")",
                        String.join(", ", c.getEnabledModules()));
                line(sender, "Disabled by server",
                        c.getDisabledModules().isEmpty() ? "-" : String.join(", ", c.getDisabledModules()));
                line(sender, "Server waypoints", String.valueOf(c.getWaypointIds().size()));
                line(sender, "Refused categories",
                        refused.isEmpty() ? "-" : String.join(", ", refused));
                // Only the size of the last reported mod list is shown. With no report yet the
                // Optional is empty and prints not requested.
                line(sender, "Reported mods", c.getLastReportedMods()
                        .map(l -> l.size() + " (client-reported)").orElse("not requested"));
            }
            case "reload" -> {
                plugin.reloadSettings();
                sender.sendMessage(Component.text("FlickServerAPI config reloaded.", NamedTextColor.GREEN));
            }
            default -> sender.sendMessage(
                    Component.text("Usage: /" + label + " <list|info <player>|reload>", NamedTextColor.RED));
        }
        // Every path returns true, unknown subcommands included, so Bukkit never prints the
        // command's registered usage message.
        return true;
    }

    /**
     * Prints a gray key and a white value on one line, e.g. Flick: 1.2 (protocol 3).
     */
    private static void line(CommandSender s, String k, String v) {
        s.sendMessage(Component.text(k + ": ", NamedTextColor.GRAY).append(Component.text(v, NamedTextColor.WHITE)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first position completes subcommands. The second completes online player names, but
        // only after info. Any other position gets an empty list.
        if (args.length == 1) return filter(List.of("list", "info", "reload"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("info")) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(names, args[1]);
        }
        return List.of();
    }

    private static List<String> filter(List<String> all, String prefix) {
        List<String> out = new ArrayList<>();
        for (String s : all) {
            // This is a case-insensitive prefix match: IN matches info, and an empty prefix
            // matches every entry.
            if (s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(s);
        }
        return out;
    }
}
