package dev.misaro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in in the stand-in server, in a fresh folder for each test. */
abstract class ServerTest {

    @TempDir Path dir;
    StandInServer server;
    MisaroPlugin plugin;

    /** A command sender that keeps its replies without colour codes. */
    static final class Sender implements CommandSender {
        final List<String> lines = new ArrayList<>();
        final boolean admin;
        Sender(boolean admin) { this.admin = admin; }
        @Override public void sendMessage(String message) { lines.add(message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String node) { return admin; }
    }

    Path file(String name) { return dir.resolve("plugins/Misaro/" + name); }

    /** Writes <name>.yml into the data folder, as a user would. */
    void write(String name, String yaml) throws IOException {
        Files.createDirectories(file(""));
        Files.writeString(file(name + ".yml"), yaml);
    }

    /** Starts the server with the given stand-in plug-ins and loads Misaro from its build folder. */
    void start(String... standIns) throws Exception {
        server = new StandInServer(dir.toFile());
        for (String name : standIns) server.install(name);
        plugin = (MisaroPlugin) server.load(new File(MisaroPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    /** A player joins and the server ticks until every module has sent to them. */
    Player join(String name) {
        Player player = server.join(name);
        server.tick(25);
        return player;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    static String mm(Component c) { return MiniMessage.miniMessage().serialize(c); }

    static Objective sidebar(Player p) { return p.getScoreboard().getObjective(DisplaySlot.SIDEBAR); }

    static String title(Player p) { return mm(sidebar(p).displayName()); }

    /** The sidebar's non-empty lines from the top. */
    static List<String> lines(Player p) {
        return sidebar(p).getScores().stream().sorted(Comparator.comparingInt(Score::getScore).reversed())
                .map(s -> mm(p.getScoreboard().getEntryTeam(s.getEntry()).prefix())).filter(s -> !s.isEmpty()).toList();
    }

    /** Chat lines without colour codes. */
    static List<String> chat(Player p) { return p.getChat().stream().map(s -> s.replaceAll("§.", "")).toList(); }
}
