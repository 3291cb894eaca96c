package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's Objective (no registry serves the Paper API): a titled set of scores on a board. */
public class Objective {

    private final Scoreboard board;
    private final String name;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    /** Null shows the numbers; NumberFormat.blank() hides them. */
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { this.numberFormat = format; }

    public Score getScore(String entry) { return scores.computeIfAbsent(entry, Score::new); }
    public Collection<Score> getScores() { return List.copyOf(scores.values()); }

    /** Removes this objective from its board. */
    public void unregister() { board.remove(this); }
}
