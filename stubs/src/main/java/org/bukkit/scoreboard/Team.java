/*
 * Keeps teams as in-memory records on their board, and adding an entry moves it out of any other
 * team on that board.
 */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Stand-in for Paper's Team (no registry serves the Paper API): entries sharing a prefix, suffix, colour and options. */
public class Team {

    /**
     * Has no DEATH_MESSAGE_VISIBILITY, an option that Bukkit's Team.Option also offers.
     */
    public enum Option { COLLISION_RULE, NAME_TAG_VISIBILITY }
    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix; }
    public Component suffix() { return suffix; }
    public void suffix(Component suffix) { this.suffix = suffix; }
    public NamedTextColor color() { return color; }
    public void color(NamedTextColor color) { this.color = color; }
    public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }

    /** Adds the entry, taking it out of any other team on the same board. */
    public void addEntry(String entry) {
        Team previous = board.getEntryTeam(entry);
        if (previous != null) previous.removeEntry(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public Set<String> getEntries() { return Set.copyOf(entries); }
}
