// Stand-in for the Paper server (not Paper's code): tasks run on the main thread at a later tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private record Task(long due, Runnable run) {}

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs {@code task} at the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /** Runs {@code task} after {@code delay} ticks (at least one). */
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The plugin is ignored here, unlike Bukkit, which refuses tasks from a disabled plugin.
        tasks.add(new Task(tick + Math.max(1, delay), task));
    }

    /** Host hook: advances one tick and takes the tasks now due, in the order they were scheduled. */
    public synchronized List<Runnable> nextTick() {
        tick++;
        List<Runnable> due = new ArrayList<>();
        tasks.removeIf(t -> t.due() <= tick && due.add(t.run()));
        return due;
    }
}
