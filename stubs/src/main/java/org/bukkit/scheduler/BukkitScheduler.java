package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's BukkitScheduler (no registry serves the Paper API): runs tasks by tick on
 * the thread that calls tick(). Any thread may hand it tasks.
 */
public class BukkitScheduler {

    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id;
        final Runnable body;
        final long period;
        long due;

        Task(int id, Runnable body, long due, long period) {
            this.id = id;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
    }

    /** Runs body after delay ticks (at least one), then every period ticks. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(nextId++, body, currentTick + Math.max(1, delay), period);
        tasks.put(task.id, task);
        return task;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) { return runTaskTimer(plugin, body, delay, 0); }
    public BukkitTask runTask(Plugin plugin, Runnable body) { return runTaskLater(plugin, body, 0); }
    public synchronized void cancelTask(int id) { tasks.remove(id); }

    /** Advances one tick and runs the tasks due, oldest first; a failing task is logged. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks.values()) if (t.due <= currentTick) due.add(t);
        }
        for (Task t : due) {
            synchronized (this) {
                // A task cancelled by one that ran before it in this tick is skipped.
                if (!tasks.containsKey(t.id)) continue;
                if (t.period > 0) t.due = currentTick + t.period; else tasks.remove(t.id);
            }
            try { t.body.run(); }
            catch (RuntimeException | Error e) { Logger.getLogger("Server").log(Level.WARNING, "Task #" + t.id + " failed", e); }
        }
    }
}
