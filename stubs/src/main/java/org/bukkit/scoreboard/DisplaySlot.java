package org.bukkit.scoreboard;

/** Stand-in for Paper's DisplaySlot (no registry serves the Paper API). */
public enum DisplaySlot { SIDEBAR }
