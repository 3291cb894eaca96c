/*
 * Checks that %animation:NAME% placeholders resolve to frames picked by the server tick count,
 * both straight through the engine and in a player's tab-list header. Each test writes
 * animations.yml before start() so the plugin loads it.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import dev.misaro.animation.AnimationEngine;

import org.junit.jupiter.api.Test;

/** Job 3: %animation:NAME% frames. */
class AnimationTest extends ServerTest {

    @Test
    void frameFollowsTickCounterAndInterval() throws Exception {
        write("animations", "blink:\n  interval: 3\n  frames: [A, B]\nfast:\n  interval: 0\n  frames: [x, y]\nempty:\n  interval: 2\n");
        start();
        AnimationEngine anim = plugin.getAnimationEngine();
        String text = "%animation:Blink% %animation:fast% %animation:nope% %animation:empty%";
        // With 2, 3 and 6 ticks passed since start(), the expected frames fit (ticks / 3) mod 2
        // for blink (0, 1, 0) and ticks mod 2 for fast, so interval 0 still moves on each tick.
        // The name lookup ignores case, while an unknown name and a section with no frames stay as
        // written.
        server.tick(2);
        assertEquals("A x %animation:nope% %animation:empty%", anim.resolve(text));
        server.tick(1);
        assertEquals("B y %animation:nope% %animation:empty%", anim.resolve(text));
        server.tick(3);
        assertEquals("A x %animation:nope% %animation:empty%", anim.resolve(text));
    }

    @Test
    void framesMoveInPlayersText() throws Exception {
        write("animations", "blink:\n  interval: 5\n  frames: [Up, Down]\n");
        write("tablist", "header: '%animation:blink%'\n");
        start();
        var alice = join("Alice");
        String first = mm(alice.getPlayerListHeader());
        // Five ticks is one full blink interval, so the header must have moved to the other frame.
        server.tick(5);
        String second = mm(alice.getPlayerListHeader());
        assertNotEquals(first, second);
        assertTrue(first.matches("Up|Down") && second.matches("Up|Down"));
    }
}
