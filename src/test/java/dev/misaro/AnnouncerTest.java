/*
 * Checks the announcer's boss bars, which are shared per channel, and its per-player action bar,
 * each moving through its lines on its own tick interval. Both tests read what the joined players
 * hold after join()'s 25 ticks.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: the boss-bar and action-bar announcer. */
class AnnouncerTest extends ServerTest {

    @Test
    void bossBarPerChannelRotatesForEveryone() throws Exception {
        // The empty channel has no lines and yields no bar. The other channel names an unknown
        // colour, which the asserts show falls back to yellow with the progress overlay.
        write("announcer", """
                bossbar:
                  channels:
                    news:
                      color: red
                      overlay: notched_6
                      interval-ticks: 5
                      lines: [One, 'Two {online}']
                    empty:
                      lines: []
                    other:
                      color: nope
                      lines: [Other]
                actionbar:
                  enabled: false
                """);
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        // Both players hold equal lists, so each channel's bar is one bar shown to everyone.
        List<BossBar> bars = List.copyOf(alice.getBossBars());
        assertEquals(bars, List.copyOf(bob.getBossBars()));
        assertEquals(2, bars.size());
        BossBar news = bars.get(0);
        assertEquals(BossBar.Color.RED, news.color());
        assertEquals(BossBar.Overlay.NOTCHED_6, news.overlay());
        assertEquals(BossBar.Color.YELLOW, bars.get(1).color());
        assertEquals(BossBar.Overlay.PROGRESS, bars.get(1).overlay());
        String first = mm(news.name());
        server.tick(5);
        String second = mm(news.name());
        // The starting line isn't fixed, so the pair is put in order before comparing. {online}
        // becomes 2 with both players online, and with two lines the bar is back at its first text
        // after 10 ticks.
        assertEquals(List.of("One", "Two 2"), first.equals("One") ? List.of(first, second) : List.of(second, first));
        server.tick(5);
        assertEquals(first, mm(news.name()));
        assertEquals(Component.empty(), alice.getActionBar());
    }

    @Test
    void actionBarRotatesWithEachPlayersValues() throws Exception {
        write("announcer", "bossbar:\n  enabled: false\nactionbar:\n  interval-ticks: 4\n  lines: ['Hi {player}', 'Bye {player}']\n");
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        assertTrue(alice.getBossBars().isEmpty());
        String first = mm(alice.getActionBar());
        assertTrue(first.matches("(Hi|Bye) Alice"), first);
        // Both players sit on the same line index, but {player} is filled with each viewer's own
        // name. With two lines of 4 ticks each, 8 ticks bring the first text back.
        assertEquals(first.replace("Alice", "Bob"), mm(bob.getActionBar()));
        server.tick(4);
        assertNotEquals(first, mm(alice.getActionBar()));
        server.tick(4);
        assertEquals(first, mm(alice.getActionBar()));
    }
}
