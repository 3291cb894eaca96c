/*
 * With PlaceholderAPI installed, checks that %...% placeholders are filled for one player in the
 * sidebar, tab list, name tag, action bar and conditions.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 17: PlaceholderAPI fills %...% in every module's text and in conditions. */
class PlaceholderApiTest extends ServerTest {

    @Test
    void placeholdersFilledEverywhere() throws Exception {
        // Here the sidebar's default section sits at the top level of scoreboard.yml rather than
        // under scoreboards.
        write("scoreboard", "default:\n  title: '%player_world%'\n  lines: ['%player_name%']\n");
        write("tablist", "header: '%player_name% %player_unknown%'\n");
        write("nametag", "ranks:\n  default:\n    prefix: '%player_name% '\n");
        write("announcer", "bossbar:\n  enabled: false\nactionbar:\n  lines: ['%player_name%']\n");
        start("PlaceholderAPI");
        Player alice = join("Alice");
        assertEquals("world", title(alice));
        assertEquals("Alice", lines(alice).get(0));
        assertEquals("Alice %player_unknown%", mm(alice.getPlayerListHeader()));
        assertEquals("Alice ", mm(alice.getScoreboard().getEntryTeam("Alice").prefix()));
        assertEquals("Alice", mm(alice.getActionBar()));
        assertTrue(plugin.getConditionEngine().evaluate(alice, "%player_name% = Alice"));
        // An unknown placeholder is left as written, as the header shows, so it no longer equals
        // its bare name the way it does without PlaceholderAPI.
        assertFalse(plugin.getConditionEngine().evaluate(alice, "%player_unknown% = player_unknown"));
    }
}
