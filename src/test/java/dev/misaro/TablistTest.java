/*
 * Checks the tab header and footer each player is sent, read back as text through mm. The first
 * test uses the default files. The other tests write the tablist file and then check which design
 * a player gets and how that changes after a world change or a reload.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 5: each player's tab header and footer. */
class TablistTest extends ServerTest {

    @Test
    void headerAndFooterFromDefaultFiles() throws Exception {
        start();
        Player alice = join("Alice");
        String header = mm(alice.getPlayerListHeader());
        // The header must contain the name, with the %animation placeholder already replaced.
        assertTrue(header.contains("Misaro") && !header.contains("%animation"), header);
        assertTrue(header.endsWith("<gray>Welcome, <white>Alice"), header);
        // Alice is the only player joined, so the footer shows 1/20.
        assertTrue(mm(alice.getPlayerListFooter()).contains("1/20"));
    }

    @Test
    void firstMatchingDesignWinsInFileOrder() throws Exception {
        // Alice skips blank and nether and matches mine. Bob fails mine and then matches anyone,
        // because two players are online. Blank, which has no condition, is never chosen.
        write("tablist", """
                designs:
                  blank:
                    header: [Blank]
                  nether:
                    display-condition: '%world% = nether'
                    header: [Nether]
                  mine:
                    display-condition: '%player% = Alice'
                    header: [Mine]
                    footer: [F1, F2]
                  anyone:
                    display-condition: '%online% >= 1'
                    header: [Anyone]
                  default:
                    header: [Default]
                """);
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        assertEquals("Mine", mm(alice.getPlayerListHeader()));
        // A footer list is joined line by line with newlines.
        assertEquals("F1\nF2", mm(alice.getPlayerListFooter()));
        assertEquals("Anyone", mm(bob.getPlayerListHeader()));
        server.changeWorld("Bob", "nether");
        server.tick(2);
        // After the world change and two ticks, Bob now matches nether, which comes before anyone.
        assertEquals("Nether", mm(bob.getPlayerListHeader()));
    }

    @Test
    void defaultDesignThenTopLevelText() throws Exception {
        // Alice is not in the nether and there is no default design, so the top-level header is
        // used and its \n gives two lines.
        write("tablist", "header: \"A\\nB\"\ndesigns:\n  nether:\n    display-condition: '%world% = nether'\n    header: [Nether]\n");
        start();
        Player alice = join("Alice");
        assertEquals("A\nB", mm(alice.getPlayerListHeader()));
        // No footer is configured, so the footer is empty text.
        assertEquals("", mm(alice.getPlayerListFooter()));
        write("tablist", "designs:\n  blank:\n    header: [Blank]\n  default:\n    header: [Default]\n");
        server.dispatch(new Sender(true), "misaro reload");
        // Reload rereads the file, so the default design replaces the top-level text.
        assertEquals("Default", mm(alice.getPlayerListHeader()));
    }
}
