/*
 * Covers what the plugin does on enable, reload and disable: the six YAML files in the data
 * folder, the hook log lines, per-player scoreboards handed back on stop, and modules switched off
 * in config.yml. Files written with write() before start() act as files a user has edited.
 */
package dev.misaro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 11: enable and disable, the config files, and /misaro reload. */
class LifecycleTest extends ServerTest {

    @Test
    void enableWritesDefaultsAndLogsHooksAndStopEndsTasks() throws Exception {
        List<String> log = new ArrayList<>();
        // Collects every message logged to the Misaro logger during start so the hook lines can be
        // checked. It is removed in finally so a failed start leaves no handler on the shared
        // logger.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("Misaro").addHandler(handler);
        try { start("LuckPerms", "PlaceholderAPI"); }
        finally { Logger.getLogger("Misaro").removeHandler(handler); }

        for (String name : List.of("config", "tablist", "scoreboard", "nametag", "announcer", "animations"))
            assertTrue(Files.exists(file(name + ".yml")), name);
        assertTrue(log.contains("[Hook] LuckPerms ✓"));
        assertTrue(log.contains("[Hook] PlaceholderAPI ✓"));

        Player alice = join("Alice");
        // While the plugin runs the player has a board of their own. Stopping the server must
        // restore the main board and remove every boss bar.
        assertNotSame(server.getScoreboardManager().getMainScoreboard(), alice.getScoreboard());
        server.stop();
        assertSame(server.getScoreboardManager().getMainScoreboard(), alice.getScoreboard());
        assertTrue(alice.getBossBars().isEmpty());
        // The action bar is blanked by hand and then 100 ticks pass: any announcer task still
        // running after stop would write a line here.
        alice.sendActionBar(Component.empty());
        server.tick(100);
        assertEquals(Component.empty(), alice.getActionBar());
    }

    @Test
    void missingFileIsWrittenFromJarAndEditedFileIsKept() throws Exception {
        String edited = "scoreboards:\n  default:\n    title: Edited\n    lines: [One]\n";
        write("scoreboard", edited);
        start();
        // The edited scoreboard.yml is kept byte for byte, while the absent tablist.yml is copied
        // unchanged from the jar resource.
        assertEquals(edited, Files.readString(file("scoreboard.yml")));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("tablist.yml")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(file("tablist.yml")));
        }
        Player alice = join("Alice");
        assertEquals("Edited", title(alice));
        assertEquals(List.of("One"), lines(alice));
    }

    @Test
    void reloadAppliesEditedFilesWithoutRestart() throws Exception {
        start();
        Player alice = join("Alice");
        write("scoreboard", "scoreboards:\n  default:\n    title: After\n");
        write("tablist", "header: Reloaded\n");
        Sender console = new Sender(true);
        server.dispatch(console, "misaro reload");
        // The reply goes on to give the time taken, so only its start is checked. The title and
        // header show the new files at once, with no ticks in between.
        assertTrue(console.lines.get(0).startsWith("[Misaro] Reloaded all configs in "));
        assertEquals("After", title(alice));
        assertEquals("Reloaded", mm(alice.getPlayerListHeader()));
    }

    @Test
    void switchedOffModulesSendNothing() throws Exception {
        write("config", "modules:\n  scoreboard: false\n  nametag: false\n  tablist: false\n  announcer: false\n");
        start();
        Player alice = join("Alice");
        // With all four modules off, the player keeps the main board and gets no header and no
        // boss bar.
        assertSame(server.getScoreboardManager().getMainScoreboard(), alice.getScoreboard());
        assertEquals(Component.empty(), alice.getPlayerListHeader());
        assertTrue(alice.getBossBars().isEmpty());
        Sender console = new Sender(true);
        server.dispatch(console, "misaro refresh");
        server.dispatch(console, "misaro reload");
        // Refresh and reload still answer even when every module is off.
        assertEquals(List.of("[Misaro] Force-refreshed all players."), console.lines.subList(0, 1));
        assertTrue(console.lines.get(1).startsWith("[Misaro] Reloaded"));
    }
}
