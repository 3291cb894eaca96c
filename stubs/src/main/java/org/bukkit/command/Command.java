package org.bukkit.command;

/** Stand-in for Paper's Command (no registry serves the Paper API). */
public class Command {

    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
