package org.bukkit.event;

/** Stand-in for Paper's Event (no registry serves the Paper API). */
public abstract class Event {}
