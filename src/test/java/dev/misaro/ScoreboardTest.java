/*
 * Checks that each player has a sidebar of their own, and which section of scoreboard.yml it shows
 * as permissions and worlds change.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 6: each player's own sidebar. */
class ScoreboardTest extends ServerTest {

    @Test
    void ownSidebarWithoutNumbers() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        assertNotSame(alice.getScoreboard(), bob.getScoreboard());
        // The blank number format hides the score numbers on the right.
        assertSame(NumberFormat.blank(), sidebar(alice).numberFormat());
        assertTrue(title(alice).contains("Misaro"));
        assertEquals("<gray>Player: <white>Alice", lines(alice).get(0));
        assertEquals("<gray>Player: <white>Bob", lines(bob).get(0));
    }

    @Test
    void sectionOrderAndFifteenLines() throws Exception {
        write("scoreboard", """
                scoreboards:
                  default:
                    display-condition: '%world% = world'
                    title: SbDefault
                    lines: [LINES]
                  off:
                    enabled: false
                    title: Off
                  nether:
                    display-condition: '%world% = nether'
                    title: Nether
                  admins:
                    display-condition: 'permission:misaro.admin'
                    title: Admins
                worlds:
                  end:
                    title: End
                default:
                  title: Top
                """.replace("LINES", String.join(", ", IntStream.rangeClosed(1, 16).mapToObj(String::valueOf).toList())));
        start();
        Player alice = join("Alice");
        assertEquals("SbDefault", title(alice));
        // Sixteen lines are configured but only the first fifteen are shown.
        assertEquals(IntStream.rangeClosed(1, 15).mapToObj(String::valueOf).toList(), lines(alice));
        alice.addPermission("misaro.admin");
        // Ten ticks let the sidebar check its conditions again: with both default's and admins'
        // conditions true, Admins is shown.
        server.tick(10);
        assertEquals("Admins", title(alice));
        server.changeWorld("Alice", "nether");
        server.tick(1);
        // In nether, nether's condition holds and Nether is shown, even though Alice still has
        // misaro.admin.
        assertEquals("Nether", title(alice));
        Player bob = join("Bob");
        server.changeWorld("Bob", "end");
        server.tick(1);
        // The world end has an entry under worlds and no conditional section matches, so End is
        // shown.
        assertEquals("End", title(bob));
        server.changeWorld("Bob", "lobby");
        server.tick(1);
        // In lobby no section matches, so the top-level default is used, and it has no lines.
        assertEquals("Top", title(bob));
        assertEquals(List.of(), lines(bob));
    }
}
