/*
 * Drives the plugin end to end through the in-process Server. Each test may write a config.yml,
 * then enables the plugin the way the server loads it from plugin.yml. It then plays Flick clients
 * by sending JSON on the flick:api channel and checks the exact JSON each Player received, in
 * order, along with the console output and what FlickAPI returns. Server.tick runs the scheduled
 * tasks, which is how tests make timeouts and calls from other threads happen. After each test the
 * plugin is disabled if FlickAPI still holds an instance.
 */
package net.alvidex.serverapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import net.alvidex.serverapi.event.FlickPlayerJoinEvent;
import net.alvidex.serverapi.event.FlickPlayerQuitEvent;
import net.alvidex.serverapi.internal.FlickApiImpl;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, through the plugin as the stand-in server loads it from plugin.yml. */
class FlickServerPluginTest {

    /**
     * The closing brace is left off so that flick() can splice in more fields, such as modules or
     * allow, before closing the object.
     */
    static final String HELLO = "{\"t\":\"hello\",\"client\":\"flick\",\"proto\":1,\"version\":\"1.0\",\"mc\":\"1.20.4\"";
    /**
     * Disables fullbright everywhere and minimap only in world_nether, with one shared reason;
     * several tests expect these exact module lists in modules messages.
     */
    static final String CONFIG = """
            server-name: Lobby
            disabled-modules:
              global: [fullbright]
              worlds:
                world_nether: [minimap]
              reason: Not here
            """;

    /**
     * JUnit gives every test a fresh directory, so a config written by one test never reaches
     * another.
     */
    @TempDir
    Path dir;
    Server server;
    FlickServerPlugin plugin;
    FlickAPI api;

    /**
     * The config must be on disk before enablePlugin, because the plugin reads it on enable; with
     * null nothing is written and the plugin's defaults apply. The Server constructor also
     * registers itself with Bukkit, and FlickAPI.get is read only after enabling.
     */
    void start(String config) throws Exception {
        if (config != null) writeConfig(config);
        server = new Server(dir.toFile(), null);
        plugin = (FlickServerPlugin) server.enablePlugin();
        api = FlickAPI.get();
    }

    void writeConfig(String config) throws IOException {
        // Follows the plugins/<name>/ layout that enablePlugin gives the plugin as its data
        // folder.
        Path file = dir.resolve("plugins/FlickServerAPI/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    @AfterEach
    void stop() {
        // Tests that disable the plugin themselves leave the holder null, and disabling again
        // would rerun onDisable, so this checks first.
        if (FlickAPI.Holder.instance != null) server.disablePlugin(); // still enabled
    }

    void send(Player p, String json) {
        // Server.send dispatches only while the player is online, so anything sent after a kick or
        // quit is ignored.
        server.send(p, "flick:api", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A player whose Flick client has done the handshake; {@code extra} is more of the hello. */
    Player flick(String name, String world, String extra) {
        // The player joins first and the hello arrives afterwards; extra is inserted before the
        // closing brace, so it must start with a comma.
        Player p = server.join(name, world);
        send(p, HELLO + extra + "}");
        return p;
    }

    static String last(Player p) {
        // Throws IndexOutOfBoundsException if the player has received nothing yet.
        return p.received.get(p.received.size() - 1);
    }

    /** Collects the Flick join and quit events, as another plugin would. */
    public static class Events implements Listener {
        /**
         * Lists keep arrival order, so a test can compare the joined and quit sequences directly.
         */
        final List<FlickPlayer> joined = new ArrayList<>();
        final List<FlickPlayer> quit = new ArrayList<>();

        @EventHandler
        public void onJoin(FlickPlayerJoinEvent e) {
            joined.add(e.getClient());
        }

        @EventHandler
        public void onQuit(FlickPlayerQuitEvent e) {
            quit.add(e.getClient());
        }
    }

    @Test
    void enableWritesDefaultConfigAndDisableFailsWaitingRequests() throws Exception {
        start(null);
        // With no config written, the plugin writes its default file, which includes a rate-limit
        // section.
        assertTrue(Files.readString(dir.resolve("plugins/FlickServerAPI/config.yml")).contains("rate-limit:"));
        assertInstanceOf(FlickApiImpl.class, api);
        server.dispatchCommand(server.console, "flick list");
        // The console counts Flick players over online players; nobody has joined yet.
        assertTrue(server.output.contains("Flick players: 0/0"));

        Player alice = flick("Alice", "world", "");
        CompletableFuture<List<String>> mods = api.requestMods(alice);
        // A mods request still waiting when the plugin is disabled must complete exceptionally,
        // and FlickAPI.get throws afterwards.
        server.disablePlugin();
        assertTrue(mods.isCompletedExceptionally());
        assertThrows(IllegalStateException.class, FlickAPI::get);
    }

    @Test
    void handshakeAnswersSendsConfigAndFiresJoin() throws Exception {
        // {player} in the welcome title is replaced by the player's name, and the kind success is
        // carried into the toast.
        start(CONFIG + "welcome: {enabled: true, title: 'Hi {player}', kind: success}\n");
        Events events = new Events();
        server.getPluginManager().registerEvents(events, plugin);
        Player alice = flick("Alice", "world", "");
        // The handshake reply comes first, then the global disabled modules for the player's
        // world, then the welcome toast. Its durationMs of 6000 is not set in this config.
        assertEquals(List.of("{\"t\":\"hello\",\"proto\":1,\"server\":\"Lobby\"}",
                "{\"t\":\"modules\",\"disable\":[\"fullbright\"],\"reason\":\"Not here\"}",
                "{\"t\":\"notify\",\"title\":\"Hi Alice\",\"body\":\"\",\"kind\":\"success\",\"durationMs\":6000}"),
                alice.received);
        assertEquals(1, events.joined.size());

        // The client's allow switch notify:false suppresses the welcome, leaving only the hello
        // reply and the modules message.
        Player bob = flick("Bob", "world", ",\"allow\":{\"notify\":false}");
        assertEquals(2, bob.received.size()); // no welcome toast
    }

    @Test
    void handshakeRejectsOtherFirstMessagesAndOtherClients() throws Exception {
        start(null);
        Player alice = server.join("Alice", "world");
        // Both messages are refused: a state message before any hello, and a hello from a client
        // that is not flick. Neither one gets an answer, and each raises the rejected count.
        send(alice, "{\"t\":\"state\",\"modules\":[]}");
        send(alice, "{\"t\":\"hello\",\"client\":\"other\",\"proto\":1}");
        assertTrue(alice.received.isEmpty());
        assertFalse(api.isFlick(alice));
        assertEquals(2, plugin.api().inboundRejected());
    }

    @Test
    void inboundStateReplacesModulesAndBadPayloadsAreRejectedOrDropped() throws Exception {
        // debug makes rejections visible in the log. A burst of 4 at 1 message per second lets
        // this test empty the bucket with five quick messages.
        start("debug: true\nrate-limit: {messages-per-second: 1, burst: 4}\n");
        Player alice = flick("Alice", "world", ",\"modules\":[\"fps\",\"zoom\"]");
        // A state message replaces the module set rather than merging into it, so fps and zoom are
        // gone. The invalid id Bad! is dropped without rejecting the whole message.
        send(alice, "{\"t\":\"state\",\"modules\":[\"ping\",\"Bad!\"]}");
        assertEquals(Set.of("ping"), api.getClient(alice).orElseThrow().getEnabledModules());

        // The nesting depth and the 40,000-character pad are each rejected as malformed, which the
        // asserted count of two confirms.
        send(alice, "{\"t\":\"state\",\"x\":" + "[".repeat(20) + "]".repeat(20) + "}");
        send(alice, "{\"t\":\"state\",\"pad\":\"" + "x".repeat(40_000) + "\"}");
        assertEquals(2, plugin.api().inboundRejected());
        assertTrue(server.output.stream().anyMatch(l -> l.contains("[debug] rejected malformed message from Alice")));

        // The hello, the state and the two rejected messages used the burst of four, so this fifth
        // message is dropped, not rejected, and the modules stay as they were.
        send(alice, "{\"t\":\"state\",\"modules\":[]}"); // the bucket is empty now
        assertEquals(1, plugin.api().inboundDropped());
        assertEquals(Set.of("ping"), api.getClient(alice).orElseThrow().getEnabledModules());
    }

    @Test
    void kickIfModsKicksForAListedMod() throws Exception {
        // With kick-if-mods enabled, the plugin asks for the mods right after the handshake.
        // {mods} in the message is filled with the listed mods the client reported.
        start("kick-if-mods: {enabled: true, mods: [xray], message: 'No {mods}'}\n");
        Player alice = flick("Alice", "world", "");
        assertEquals("{\"t\":\"mods_request\",\"nonce\":\"m1\"}", last(alice));
        // sodium is not listed, but xray is, so the kick message names only xray.
        send(alice, "{\"t\":\"mods\",\"nonce\":\"m1\",\"ids\":[\"sodium\",\"xray\"]}");
        assertEquals("No xray", alice.kickMessage);
        assertFalse(alice.isOnline());
        assertFalse(api.isFlick(alice));
    }

    @Test
    void worldModulesFollowTheWorldAndReload() throws Exception {
        start(CONFIG);
        Player alice = flick("Alice", "world", "");
        // world_nether adds minimap to the global fullbright, and the list arrives sorted.
        server.changeWorld(alice, "world_nether");
        assertEquals("{\"t\":\"modules\",\"disable\":[\"fullbright\",\"minimap\"],\"reason\":\"Not here\"}", last(alice));
        // world_the_end has only the global set, so the change is sent here. Going back to world
        // keeps that same set, so nothing new goes out.
        server.changeWorld(alice, "world_the_end");
        int sent = alice.received.size();
        server.changeWorld(alice, "world"); // same set: nothing sent
        assertEquals(sent, alice.received.size());

        // The new config disables nothing, so the reload tells the client to drop all
        // server-disabled modules.
        writeConfig("server-name: Lobby\n");
        server.dispatchCommand(server.console, "flick reload");
        assertEquals("{\"t\":\"modules_reset\"}", last(alice));
        assertTrue(server.output.contains("FlickServerAPI config reloaded."));
    }

    @Test
    void quitEndsTheSessionFailsRequestsAndFiresQuit() throws Exception {
        start(null);
        Events events = new Events();
        server.getPluginManager().registerEvents(events, plugin);
        Player alice = flick("Alice", "world", "");
        CompletableFuture<List<String>> mods = api.requestMods(alice);
        // PlayerQuitEvent ends the session before the player goes offline; the pending request
        // fails.
        server.quit(alice);
        assertTrue(mods.isCompletedExceptionally());
        assertFalse(api.isFlick(alice));
        // The same FlickPlayer objects fire the join and quit events, so the two lists match.
        assertEquals(events.joined, events.quit);
    }

    @Test
    void adminCommandListsInspectsAndCompletes() throws Exception {
        start(CONFIG);
        // allow rpc:false shows up in the info output as the refused category rich_presence.
        Player alice = flick("Alice", "world", ",\"modules\":[\"fps\"],\"allow\":{\"rpc\":false}");
        // Bob joins without a handshake, so he counts as online but not as Flick.
        server.join("Bob", "world");
        api.addWaypoint(alice, FlickWaypoint.builder("home").position(1, 64, 2).build());
        // Covers the list with no arguments, info for a Flick player, info with no name, an
        // offline name, a non-Flick player and an unknown subcommand.
        for (String line : List.of("flick", "flick info Alice", "flick info", "flick info Carol",
                "flick info Bob", "flick what")) {
            server.dispatchCommand(server.console, line);
        }
        for (String expected : List.of("Flick players: 1/2", " - Alice  Flick 1.0 · MC 1.20.4",
                "Flick: 1.0 (protocol 1)", "Enabled modules (1): fps", "Disabled by server: fullbright",
                "Server waypoints: 1", "Refused categories: rich_presence", "Reported mods: not requested",
                "Usage: /flick info <player>", "Player not online: Carol",
                "Bob is not using Flick Client (or disabled the server API).",
                "Usage: /flick <list|info <player>|reload>")) {
            assertTrue(server.output.contains(expected), expected);
        }
        // Completion filters subcommands by the typed prefix. After "info " it offers every online
        // player, Flick or not.
        assertEquals(List.of("info"), server.tabComplete(server.console, "flick i"));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete(server.console, "flick info "));
    }

    @Test
    void clientLookupAnswersFromOpenSessions() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        Player bob = server.join("Bob", "world");
        assertTrue(api.isFlick(alice));
        assertFalse(api.isFlick(bob));
        assertEquals("1.20.4", api.getClient(alice).orElseThrow().getMinecraftVersion());
        assertTrue(api.getClient(bob).isEmpty());
        // getClients holds only players with an open Flick session, so Bob is missing.
        assertEquals(List.of(alice), api.getClients().stream().map(FlickPlayer::getPlayer).toList());
    }

    @Test
    void waypointsAreSentRemovedClearedAndCapped() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        // The world's key decides the dimension: world_nether maps to minecraft:the_nether. The
        // color section sign is stripped from the name on the wire.
        FlickWaypoint home = FlickWaypoint.builder("home").name("§aHome").position(1, 64, -2)
                .world(server.getWorld("world_nether")).icon(WaypointIcon.FLAG).temporary(true).build();
        assertTrue(api.addWaypoint(alice, home));
        // color #7CC4FF and beam true come from the builder's defaults, since the test sets
        // neither.
        assertEquals("{\"t\":\"waypoint_add\",\"id\":\"home\",\"name\":\"Home\",\"x\":1.0,\"y\":64.0,\"z\":-2.0,"
                + "\"dimension\":\"minecraft:the_nether\",\"color\":\"#7CC4FF\",\"icon\":\"flag\",\"beam\":true,"
                + "\"temporary\":true}", last(alice));
        assertTrue(api.removeWaypoint(alice, "home"));
        assertEquals("{\"t\":\"waypoint_remove\",\"id\":\"home\"}", last(alice));

        // home was removed, so these 200 fill the player's waypoints, and the 201st add is refused
        // with false.
        for (int i = 0; i < 200; i++) api.addWaypoint(alice, FlickWaypoint.builder("w" + i).position(0, 0, 0).build());
        assertFalse(api.addWaypoint(alice, FlickWaypoint.builder("w200").position(0, 0, 0).build()));
        assertTrue(api.clearWaypoints(alice));
        assertEquals("{\"t\":\"waypoint_clear\"}", last(alice));
        // clear also empties the server's own record of waypoint ids, not only the client's.
        assertTrue(api.getClient(alice).orElseThrow().getWaypointIds().isEmpty());
    }

    @Test
    void moduleControlMergesWithTheConfig() throws Exception {
        start(CONFIG);
        Player alice = flick("Alice", "world", "");
        // Ids from the API are merged with the config's global set. The call's reason replaces the
        // config reason while the extra id is active.
        assertTrue(api.disableModules(alice, List.of("zoom"), "No zoom"));
        assertEquals("{\"t\":\"modules\",\"disable\":[\"fullbright\",\"zoom\"],\"reason\":\"No zoom\"}", last(alice));
        api.enableModules(alice, List.of("zoom"));
        // Enabling zoom again restores exactly the config set and its reason.
        assertEquals("{\"t\":\"modules\",\"disable\":[\"fullbright\"],\"reason\":\"Not here\"}", last(alice));
        api.disableModules(alice, List.of("zoom"), null);
        // reset drops every API-disabled id and falls back to the config set.
        api.resetModules(alice);
        assertEquals(Set.of("fullbright"), api.getClient(alice).orElseThrow().getDisabledModules());
        // Uppercase ids are invalid and throw, rather than being lowercased.
        assertThrows(IllegalArgumentException.class, () -> api.disableModules(alice, List.of("Zoom"), null));
    }

    @Test
    void notificationDefaultsToInfoForFiveSeconds() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        // With no kind or duration given, the toast is info for 5000 ms.
        assertTrue(api.sendNotification(alice, "Hi", "there"));
        assertEquals("{\"t\":\"notify\",\"title\":\"Hi\",\"body\":\"there\",\"kind\":\"info\",\"durationMs\":5000}",
                last(alice));
    }

    @Test
    void richPresenceIsSetAndCleared() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        assertTrue(api.setRichPresence(alice, "In the lobby", "Waiting"));
        assertEquals("{\"t\":\"rpc\",\"details\":\"In the lobby\",\"state\":\"Waiting\"}", last(alice));
        assertTrue(api.clearRichPresence(alice));
        // Clearing the presence sends its own reset message, not an empty rpc message.
        assertEquals("{\"t\":\"rpc_reset\"}", last(alice));
    }

    @Test
    void modsRequestIsAnsweredByItsReplyOrTimesOut() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        // Nonces count up per player, starting at m1.
        CompletableFuture<List<String>> first = api.requestMods(alice);
        assertEquals("{\"t\":\"mods_request\",\"nonce\":\"m1\"}", last(alice));
        send(alice, "{\"t\":\"mods\",\"nonce\":\"m1\",\"ids\":[\"sodium\"]}");
        assertEquals(List.of("sodium"), first.get());

        CompletableFuture<List<String>> late = api.requestMods(alice);
        // The request times out on the 200th tick, not before: after 199 it is still waiting. It
        // then fails with a TimeoutException as the cause.
        server.tick(199);
        assertFalse(late.isDone());
        server.tick();
        ExecutionException e = assertThrows(ExecutionException.class, late::get);
        assertInstanceOf(TimeoutException.class, e.getCause());
    }

    @Test
    void modsRepliesMatchByNonceElseTheOldestAndDenialKeepsTheLastList() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        CompletableFuture<List<String>> m1 = api.requestMods(alice);
        CompletableFuture<List<String>> m2 = api.requestMods(alice);
        CompletableFuture<List<String>> m3 = api.requestMods(alice);
        // A reply carrying a nonce answers that exact request, even though an older one is still
        // waiting.
        send(alice, "{\"t\":\"mods\",\"nonce\":\"m2\",\"ids\":[\"a\"]}");
        assertEquals(List.of("a"), m2.get());
        assertFalse(m1.isDone());
        // A reply without a nonce goes to the oldest request still waiting, here m1.
        send(alice, "{\"t\":\"mods\",\"ids\":[\"b\"]}");
        assertEquals(List.of("b"), m1.get());
        // A denied reply completes its request with an empty list, ignoring its ids, and leaves
        // the last reported list at b.
        send(alice, "{\"t\":\"mods\",\"nonce\":\"m3\",\"denied\":true,\"ids\":[\"c\"]}");
        assertEquals(List.of(), m3.get());
        assertEquals(List.of("b"), api.getClient(alice).orElseThrow().getLastReportedMods().orElseThrow());
    }

    @Test
    void resetClearsTheApiStateAndResendsTheConfig() throws Exception {
        start(CONFIG);
        Player alice = flick("Alice", "world", "");
        api.addWaypoint(alice, FlickWaypoint.builder("home").position(0, 0, 0).build());
        api.disableModules(alice, List.of("zoom"), "No zoom");
        assertTrue(api.reset(alice));
        List<String> got = alice.received;
        // reset clears the client first, then resends the config's modules, so the API-added zoom
        // and its reason are gone.
        assertEquals(List.of("{\"t\":\"reset\"}", "{\"t\":\"modules\",\"disable\":[\"fullbright\"],\"reason\":\"Not here\"}"),
                got.subList(got.size() - 2, got.size()));
        assertTrue(api.getClient(alice).orElseThrow().getWaypointIds().isEmpty());
    }

    @Test
    void callsFromOtherThreadsRunAtTheNextTick() throws Exception {
        start(null);
        Player alice = flick("Alice", "world", "");
        Player bob = server.join("Bob", "world");
        boolean[] answers = new boolean[2];
        CompletableFuture<?>[] mods = new CompletableFuture<?>[1];
        Thread other = new Thread(() -> {
            // Calls from another thread answer at once, based on whether the player has a Flick
            // session: true for Alice, false for Bob. The messages themselves are only queued.
            answers[0] = api.sendNotification(alice, "Hi", "");
            answers[1] = api.setRichPresence(bob, "x", "y");
            mods[0] = api.requestMods(alice);
        });
        other.start();
        other.join();
        assertTrue(answers[0]);
        assertFalse(answers[1]);
        int sent = alice.received.size();
        server.tick();
        // The next tick sends the notify and the mods request, in call order; the reply is still
        // outstanding.
        assertEquals(sent + 2, alice.received.size());
        assertEquals("{\"t\":\"mods_request\",\"nonce\":\"m1\"}", last(alice));
        assertFalse(mods[0].isDone());
    }
}
