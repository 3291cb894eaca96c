package org.bukkit.event;

/** Stand-in for Paper's EventPriority (no registry serves the Paper API): handlers run in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
