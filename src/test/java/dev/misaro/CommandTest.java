/*
 * Drives /misaro through the server's dispatcher and tab completer and checks the replies as exact
 * text with colour codes stripped. Console replies go to a Sender whose hasPermission answers
 * true. Player replies are read from the chat log, which the tests clear between commands.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 10, 12, 13, 14 and 15: /misaro and its sub-commands. */
class CommandTest extends ServerTest {

    @Test
    void helpNeedsPermissionAndUnknownSubCommandIsNamed() throws Exception {
        start();
        Player alice = join("Alice");
        // Without misaro.admin every sub-command is refused, help included.
        server.dispatch(alice, "misaro help");
        assertEquals(List.of("[Misaro] No permission."), chat(alice));
        alice.getChat().clear();
        alice.addPermission("misaro.admin");
        server.dispatch(alice, "misaro");
        assertEquals("[Misaro] Available commands:", chat(alice).get(0));
        // Bare /misaro prints the help: a header plus five command lines, matching the five
        // completions offered further down.
        assertEquals(6, chat(alice).size());
        alice.getChat().clear();
        server.dispatch(alice, "misaro NOPE");
        assertEquals(List.of("[Misaro] Unknown sub-command. Use /misaro help."), chat(alice));
    }

    @Test
    void refreshResendsEveryoneAtOnce() throws Exception {
        start();
        Player alice = join("Alice");
        // Header, sidebar title and team prefix are made stale by hand, and no tick follows, so
        // refresh must resend every module at once.
        alice.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
        sidebar(alice).displayName(Component.text("stale"));
        alice.getScoreboard().getEntryTeam("Alice").prefix(Component.text("stale"));
        Sender console = new Sender(true);
        server.dispatch(console, "misaro refresh");
        assertEquals(List.of("[Misaro] Force-refreshed all players."), console.lines);
        assertTrue(mm(alice.getPlayerListHeader()).contains("Welcome"));
        assertTrue(title(alice).contains("Misaro"));
        assertEquals("<gray>[default] ", mm(alice.getScoreboard().getEntryTeam("Alice").prefix()));
    }

    @Test
    void debugShowsStateAndPlayersRankAndPing() throws Exception {
        start();
        Player alice = join("Alice");
        Sender console = new Sender(true);
        server.dispatch(console, "misaro debug");
        // Online shows online over maximum players. With neither hook installed both report false,
        // and Studio is off by default.
        assertEquals(List.of("[Misaro] === Misaro Debug ===", "Version: 1.0.0", "LuckPerms: false",
                "PlaceholderAPI: false", "Studio API: disabled", "Online: 1/20"), console.lines);
        alice.addPermission("misaro.admin");
        server.dispatch(alice, "misaro debug");
        // A player first gets the same six lines the console got, then their own rank and ping, so
        // those sit at indices 6 and 7.
        assertEquals(List.of("Your rank: default", "Your ping: 0ms"), chat(alice).subList(6, 8));
    }

    @Test
    void studioDisabledShowsSampleBlock() throws Exception {
        start();
        Sender console = new Sender(true);
        server.dispatch(console, "misaro studio");
        assertEquals("[Misaro] Studio is disabled. Enable it in config.yml:", console.lines.get(0));
        // The fifth reply line is the sample token line of the config block.
        assertEquals("    token: your-secret-token", console.lines.get(4));
    }

    @Test
    void studioEnabledMasksTokenExceptForPlayers() throws Exception {
        int port;
        // Binding port 0 asks the system for a free port; the socket is closed again so the plugin
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        write("config", "studio:\n  enabled: true\n  port: " + port + "\n  token: secret-token\n");
        start();
        Sender console = new Sender(true);
        server.dispatch(console, "misaro studio");
        assertTrue(console.lines.contains("Port: " + port));
        // Console output shows only the first four characters of the token followed by asterisks,
        // and the full token appears nowhere in it.
        assertTrue(console.lines.contains("Token: secr****"));
        assertFalse(String.join("\n", console.lines).contains("secret-token"));
        Player alice = join("Alice");
        alice.addPermission("misaro.admin");
        server.dispatch(alice, "misaro studio");
        // A player with misaro.admin gets the unmasked token, a host line and a clickable
        // MiniMessage link.
        assertTrue(chat(alice).contains("  Token: secret-token"));
        assertTrue(chat(alice).stream().anyMatch(l -> l.startsWith("  Host:  ")));
        assertTrue(chat(alice).stream().anyMatch(l -> l.contains("<click:open_url:'https://studio-app.example'>")));
    }

    @Test
    void tabCompletesFirstWordForAdminsOnly() throws Exception {
        start();
        Player alice = join("Alice");
        // Completion offers nothing without misaro.admin. It matches the first word ignoring case,
        // lists all five sub-commands for an empty word, and offers nothing past the first word.
        assertEquals(List.of(), server.complete(alice, "misaro re"));
        alice.addPermission("misaro.admin");
        assertEquals(List.of("reload", "refresh"), server.complete(alice, "misaro Re"));
        assertEquals(5, server.complete(alice, "misaro ").size());
        assertEquals(List.of(), server.complete(alice, "misaro reload x"));
    }
}
