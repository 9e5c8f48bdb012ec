// Stand-in for the Bukkit API: runTask queues the task for the server's main thread, which runs
// the queue once the current input has been handled.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        queue.add(task);
        return new BukkitTask() {
        };
    }

    /** Runs what is queued, and what those tasks queue in turn. */
    public void runPending() {
        for (Runnable task; (task = queue.poll()) != null; ) {
            task.run();
        }
    }
}
