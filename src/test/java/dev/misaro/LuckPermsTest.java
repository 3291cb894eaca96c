/*
 * Runs the plugin next to LuckPerms and drives it through lp console lines. The tests check that
 * rank and group changes reach the tab list, sidebar and name-tag teams within one tick, and that
 * conditions read groups and permissions from LuckPerms.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import dev.misaro.condition.ConditionEngine;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** Job 16: the LuckPerms hook. */
class LuckPermsTest extends ServerTest {

    /**
     * Name of the team that holds the entry on that viewer's board. It throws a
     * NullPointerException if the entry is in no team.
     */
    static String team(Player viewer, String entry) { return viewer.getScoreboard().getEntryTeam(entry).getName(); }

    @Test
    void rankChangeResendsThatPlayerAndGroupChangeEveryone() throws Exception {
        write("tablist", "header: '{rank}'\n");
        start("LuckPerms");
        Player alice = join("Alice");
        Player bob = join("Bob");
        server.runLine("lp group admin weight 100");
        server.runLine("lp user Alice parent admin");
        server.tick(1);
        assertEquals("admin", mm(alice.getPlayerListHeader()));
        assertEquals("<gray>Rank: <white>admin", lines(alice).get(1));
        for (Player viewer : List.of(alice, bob)) {
            // Team names start with pt_, then what fits 100 minus the group weight in three
            // digits, then the group: admin at weight 100 gives 000 and default at 0 gives 100, so
            // heavier groups sort first on every viewer's board.
            assertTrue(team(viewer, "Alice").startsWith("pt_000_admin_"));
            assertTrue(team(viewer, "Bob").startsWith("pt_100_default_"));
        }
        // Bob's header still shows default, because a rank change resends only that player.
        assertEquals("default", mm(bob.getPlayerListHeader()));
        // Changing a group's weight affects every member, so after one tick both boards rename
        // Alice's team to 095.
        server.runLine("lp group admin weight 5");
        server.tick(1);
        for (Player viewer : List.of(alice, bob)) assertTrue(team(viewer, "Alice").startsWith("pt_095_admin_"));
    }

    @Test
    void teamOrderClampsWeightAndRanksFallBackToDefault() throws Exception {
        write("nametag", """
                ranks:
                  default:
                    prefix: 'D '
                    name-color: '<gold>'
                  vip:
                    prefix: 'V '
                    name-color: '<#ff8800>'
                    name-visibility: never
                """);
        start("LuckPerms");
        Player alice = join("Alice");
        join("Bob");
        server.runLine("lp group Moderator+ weight 150");
        server.runLine("lp group vip weight 5");
        server.runLine("lp user Alice parent moderator+");
        server.runLine("lp user Bob parent vip");
        server.tick(1);
        Team mod = alice.getScoreboard().getEntryTeam("Alice");
        Team vip = alice.getScoreboard().getEntryTeam("Bob");
        // Weight 150 would give 100 − 150 = −50, yet the name shows 000, so the number is held at
        // zero. The group name appears cut to moderato.
        assertTrue(mod.getName().startsWith("pt_000_moderato_"), mod.getName());
        assertTrue(vip.getName().startsWith("pt_095_vip_"), vip.getName());
        // moderator+ has no entry under ranks, so its team takes the default rank's prefix and
        // gold name colour.
        assertEquals("D ", mm(mod.prefix()));
        assertEquals(NamedTextColor.GOLD, mod.color());
        assertEquals("V ", mm(vip.prefix()));
        // vip's hex name-color leaves the team colour white, while its prefix and its never
        // visibility still apply.
        assertEquals(NamedTextColor.WHITE, vip.color());
        assertEquals(Team.OptionStatus.NEVER, vip.getOption(Team.Option.NAME_TAG_VISIBILITY));
    }

    @Test
    void conditionsReadLuckPerms() throws Exception {
        start("LuckPerms");
        Player alice = join("Alice");
        ConditionEngine c = plugin.getConditionEngine();
        server.runLine("lp group vip weight 10");
        server.runLine("lp user Alice parent staff");
        server.runLine("lp user Alice parent vip");
        server.runLine("lp user Alice permission fly.use");
        // %group% gives vip here. %groups% tests list membership: = and |= match a group she is
        // in, != holds for a group she lacks, and > is false.
        assertTrue(c.evaluate(alice, "%group% = vip"));
        assertTrue(c.evaluate(alice, "%groups% |= staff"));
        assertTrue(c.evaluate(alice, "%groups% = vip"));
        assertTrue(c.evaluate(alice, "%groups% != default"));
        assertFalse(c.evaluate(alice, "%groups% > a"));
        // fly.use exists only as a LuckPerms node and not as a Bukkit permission on the player,
        // yet permission: finds it, so that check reads LuckPerms.
        assertFalse(alice.hasPermission("fly.use"));
        assertTrue(c.evaluate(alice, "permission:fly.use"));
        assertFalse(c.evaluate(alice, "%permission% != fly.use"));
        assertFalse(c.evaluate(alice, "permission:misaro.admin"));
    }
}
