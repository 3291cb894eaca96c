/*
 * Exercises the condition engine's operators, ;-chains, negation and permission checks for one
 * joined player, with neither LuckPerms nor PlaceholderAPI installed. setUp runs before each test,
 * so each test gets a fresh server, Alice and engine.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import dev.misaro.condition.ConditionEngine;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 4: display conditions, without LuckPerms and PlaceholderAPI. */
class ConditionTest extends ServerTest {

    ConditionEngine c;
    Player alice;

    @BeforeEach
    void setUp() throws Exception {
        start();
        alice = join("Alice");
        c = plugin.getConditionEngine();
    }

    @Test
    void operators() {
        // = and != compare text ignoring case.
        assertTrue(c.evaluate(alice, "%world% = WORLD"));
        assertFalse(c.evaluate(alice, "%world% != world"));
        // |= tests whether the text contains the value: Alice contains lic.
        assertTrue(c.evaluate(alice, "%player% |= lic"));
        assertTrue(c.evaluate(alice, "%online% >= 1"));
        assertTrue(c.evaluate(alice, "%ping% <= 0"));
        assertFalse(c.evaluate(alice, "%ping% > 0"));
        // Numbers compare as numbers: as text "20.0" would come after "100".
        assertTrue(c.evaluate(alice, "%health% < 100"));
        // Also where the server's locale writes 20,0.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // A German default locale is set around this one check and restored in finally, so later
        // tests keep the original locale.
        try { assertTrue(c.evaluate(alice, "%health% > 9")); } finally { Locale.setDefault(locale); }
        // A side that is no number compares as text.
        assertTrue(c.evaluate(alice, "%world% < world_nether"));
    }

    @Test
    void andChainNegationAndUnparseable() {
        assertTrue(c.evaluate(alice, ""));
        assertFalse(c.evaluate(alice, "%world% = world;%player% = Bob"));
        assertTrue(c.evaluate(alice, "%world% = world; %player% = Alice"));
        // The leading ! negates the whole chain.
        assertTrue(c.evaluate(alice, "!%world% = world;%player% = Bob"));
        // Text that parses as no condition counts as passed, like the empty string above.
        assertTrue(c.evaluate(alice, "not a condition"));
    }

    @Test
    void permissionsGroupsAndUnknownVariablesWithoutHooks() {
        assertFalse(c.evaluate(alice, "permission:misaro.admin"));
        assertTrue(c.evaluate(alice, "%permission% != misaro.admin"));
        alice.addPermission("misaro.admin");
        assertTrue(c.evaluate(alice, "permission: misaro.admin"));
        assertTrue(c.evaluate(alice, "%permission% = misaro.admin"));
        assertTrue(c.evaluate(alice, "%group% = default"));
        assertFalse(c.evaluate(alice, "%groups% != admin"));
        // Without PlaceholderAPI an unknown variable reads as its bare name.
        assertTrue(c.evaluate(alice, "%player_name% = player_name"));
    }
}
