package org.bukkit.scoreboard;

/** Stand-in for Paper's ScoreboardManager (no registry serves the Paper API): the main board and new ones. */
public class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
