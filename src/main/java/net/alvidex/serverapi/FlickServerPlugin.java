/*
 * Sets up the plugin's side of the Flick API when Bukkit enables it. It writes the default config,
 * builds one FlickApiImpl from the settings, and registers that instance as the handler for
 * incoming channel messages and as a Bukkit event listener. It then publishes the instance through
 * the services manager and FlickAPI.Holder. Disabling undoes this, and reloadSettings swaps
 * settings on the live instance.
 */
package net.alvidex.serverapi;

import net.alvidex.serverapi.internal.FlickApiImpl;
import net.alvidex.serverapi.internal.FlickCommand;
import net.alvidex.serverapi.internal.Settings;
import net.alvidex.serverapi.protocol.FlickProtocol;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

/** Bukkit entry point; drives the Flick API channel. */
public class FlickServerPlugin extends JavaPlugin {

    private FlickApiImpl api;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so getConfig below reads the
        // server owner's values if present.
        saveDefaultConfig();

        api = new FlickApiImpl(this, Settings.from(getConfig(), getLogger()));

        Messenger messenger = getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(this, FlickProtocol.CHANNEL);
        // The same api object is the incoming-channel listener and, below, the event listener.
        messenger.registerIncomingPluginChannel(this, FlickProtocol.CHANNEL, api);
        getServer().getPluginManager().registerEvents(api, this);

        PluginCommand cmd = getCommand("flick");
        // getCommand returns null when "flick" is not declared in plugin.yml, and the command
        // wiring is then skipped.
        if (cmd != null) {
            FlickCommand executor = new FlickCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        getServer().getServicesManager().register(FlickAPI.class, api, this, ServicePriority.Normal);
        // Published last, so FlickAPI.get() only succeeds once channels, listeners and the command
        // are in place.
        FlickAPI.Holder.set(api);

        getLogger().info("Flick Server API enabled (channel flick:api, protocol 1)");
    }

    @Override
    public void onDisable() {
        // Cleared before shutdown, so FlickAPI.get() throws IllegalStateException instead of
        // handing out an instance that is shutting down.
        FlickAPI.Holder.set(null);
        if (api != null) api.shutdown();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    public FlickApiImpl api() {
        return api;
    }

    /** Re-reads the config from disk and swaps in the new settings. */
    public void reloadSettings() {
        // Needs onEnable to have run first, because api is null before then.
        reloadConfig();
        api.updateSettings(Settings.from(getConfig(), getLogger()));
    }
}
