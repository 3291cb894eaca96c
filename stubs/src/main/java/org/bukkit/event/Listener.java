package org.bukkit.event;

/** Stand-in for Paper's Listener (no registry serves the Paper API): a holder of @EventHandler methods. */
public interface Listener {}
