// Stand-in for the Paper server (not Paper's code): the host. It loads the plugin from the plugin.yml
// on the classpath, keeps the online players and their worlds, runs the scheduled tasks each tick on
// its main thread (the thread that made it), hands clients' plugin messages to the plugin, runs
// console commands, and prints what happens.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final File root;
    private final PrintStream echo;
    private final Thread mainThread = Thread.currentThread();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    /** Every line the server printed: plugin messages sent, kicks, console answers, the plugin's log. */
    public final List<String> output = new CopyOnWriteArrayList<>();

    /** The console, as a command sender: its answers are printed as plain text. */
    public final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    /** A server in {@code root} (plugins go in {@code root/plugins/<name>/}); {@code echo} may be null. */
    public Server(File root, PrintStream echo) {
        this.root = root;
        this.echo = echo;
        Bukkit.setServer(this);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public synchronized Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** The world of that name, made on first use. */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(n, Key.key(switch (n) {
            case "world" -> "overworld";
            case "world_nether" -> "the_nether";
            case "world_the_end" -> "the_end";
            default -> n.toLowerCase(Locale.ROOT);
        })));
    }

    /** Loads the plugin named by the plugin.yml on the classpath, as Paper does, and enables it. */
    public JavaPlugin enablePlugin() throws ReflectiveOperationException {
        Map<?, ?> desc;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            desc = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String name = (String) desc.get("name");
        plugin = (JavaPlugin) Class.forName((String) desc.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            for (Object c : cmds.keySet()) commands.put(c.toString(), new PluginCommand());
        }
        print("Enabling " + name + " v" + desc.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin and drops its listeners. */
    public void disablePlugin() {
        print("Disabling plugin");
        plugin.onDisable();
        HandlerList.unregisterAll(plugin);
    }

    public Player join(String name, String world) {
        Player p = new Player(this, name, getWorld(world));
        synchronized (this) {
            players.put(name.toLowerCase(Locale.ROOT), p);
        }
        print(name + " joined the game");
        return p;
    }

    /** The player leaves: PlayerQuitEvent fires, then the player is offline. */
    public void quit(Player p) {
        if (!p.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOffline();
        synchronized (this) {
            players.remove(p.getName().toLowerCase(Locale.ROOT));
        }
        print(p.getName() + " left the game");
    }

    public void changeWorld(Player p, String world) {
        p.setWorld(getWorld(world));
        pluginManager.callEvent(new PlayerChangedWorldEvent(p));
    }

    /** The player's client sends {@code message} on {@code channel}. */
    public void send(Player p, String channel, byte[] message) {
        if (p.isOnline()) messenger.dispatchIncomingMessage(p, channel, message);
    }

    /** One tick: runs the tasks now due. */
    public void tick() {
        for (Runnable task : scheduler.nextTick()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("A scheduled task threw " + e);
            }
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs a command line such as {@code flick info Alice}. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            return cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An internal error occurred while running this command"));
            print(e.toString());
            return false;
        }
    }

    /** The completions the command's TabCompleter offers for the last word of {@code line}. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) return List.of();
        return new ArrayList<>(cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    public void print(String line) {
        output.add(line);
        if (echo != null) echo.println(line);
    }
}
