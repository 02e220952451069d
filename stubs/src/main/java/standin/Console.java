// Stand-in for the Paper server (not Paper's code): its console. Starts the server with the plugin,
// ticks 20 times a second on the main thread and hands it the lines read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.enablePlugin();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.stripLeading());
            } catch (IOException ignored) {
                // end of input: stop as below
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; (line = lines.poll()) != null; ) {
                // Here stop only disables the plugin and exits, while Paper also saves worlds and
                // kicks players.
                if (line.strip().equals("stop")) {
                    server.disablePlugin();
                    return;
                }
                try {
                    run(server, line);
                } catch (IndexOutOfBoundsException e) {
                    server.print("Usage: join <player> [world] | send <player> <json> | world <player> <world>"
                            + " | quit <player> | tab <command line> | stop | <command>");
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** One console line: join, send, world, quit, tab, or a command. */
    private static void run(Server server, String line) {
        String[] w = line.split(" ", 3);
        // Paper's console has none of join, send, world, quit or tab, which here act as clients.
        switch (w[0]) {
            case "" -> { }
            case "join" -> server.join(w[1], w.length > 2 ? w[2] : "world");
            case "tab" -> server.print(String.join(", ", server.tabComplete(server.console, line.substring(4))));
            case "send", "world", "quit" -> {
                Player p = server.getPlayerExact(w[1]);
                if (p == null) server.print("Player not online: " + w[1]);
                else if (w[0].equals("send")) server.send(p, "flick:api", w[2].getBytes(StandardCharsets.UTF_8));
                else if (w[0].equals("world")) server.changeWorld(p, w[2]);
                else server.quit(p);
            }
            default -> server.dispatchCommand(server.console, line);
        }
    }
}
