package org.bukkit.plugin;

/** Stand-in for Paper's Plugin (no registry serves the Paper API): a loaded plug-in, known by its name. */
public interface Plugin {
    String getName();
    default void onDisable() {}
}
