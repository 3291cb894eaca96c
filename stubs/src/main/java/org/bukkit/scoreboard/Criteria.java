package org.bukkit.scoreboard;

/** Stand-in for Paper's Criteria (no registry serves the Paper API): only scores set by plug-ins. */
public final class Criteria {

    public static final Criteria DUMMY = new Criteria();

    private Criteria() {}
}
