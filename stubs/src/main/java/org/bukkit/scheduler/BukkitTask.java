package org.bukkit.scheduler;

/** Stand-in for Paper's BukkitTask (no registry serves the Paper API). */
public interface BukkitTask {
    int getTaskId();
}
