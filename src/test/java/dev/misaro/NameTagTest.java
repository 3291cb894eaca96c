/*
 * Checks that each online player gets one name-tag team on every viewer's board, styled from the
 * default rank in nametag.yml, and that the team goes away when the player quits.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** Job 7: one name-tag team per player on every viewer's board. */
class NameTagTest extends ServerTest {

    @Test
    void teamPerPlayerOnEveryBoard() throws Exception {
        // name-color is matched ignoring case (Gold gives GOLD), hideForOtherTeams maps to
        // FOR_OTHER_TEAMS, and collision true maps to ALWAYS.
        write("nametag", """
                ranks:
                  default:
                    prefix: '[{player}] '
                    suffix: ' *'
                    name-color: '<Gold>'
                    name-visibility: hideForOtherTeams
                    collision: true
                """);
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        for (Player viewer : List.of(alice, bob)) {
            Team team = viewer.getScoreboard().getEntryTeam("Alice");
            assertTrue(team.getName().startsWith("pt_100_default_"), team.getName());
            assertEquals("[Alice] ", mm(team.prefix()));
            assertEquals(" *", mm(team.suffix()));
            assertEquals(NamedTextColor.GOLD, team.color());
            assertEquals(Team.OptionStatus.ALWAYS, team.getOption(Team.Option.COLLISION_RULE));
            assertEquals(Team.OptionStatus.FOR_OTHER_TEAMS, team.getOption(Team.Option.NAME_TAG_VISIBILITY));
            // {player} in the prefix is filled with the team owner's name, not the viewer's.
            assertEquals("[Bob] ", mm(viewer.getScoreboard().getEntryTeam("Bob").prefix()));
        }
        // After Bob quits, his team is gone from Alice's board.
        server.quit("Bob");
        assertNull(alice.getScoreboard().getEntryTeam("Bob"));
    }
}
