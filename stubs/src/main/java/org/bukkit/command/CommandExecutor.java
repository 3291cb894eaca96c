package org.bukkit.command;

/** Stand-in for Paper's CommandExecutor (no registry serves the Paper API). */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
