package org.bukkit.command;

/** Stand-in for Paper's CommandSender (no registry serves the Paper API). */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
}
