package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Stand-in for Paper's Player (no registry serves the Paper API). It has no client: it keeps what
 * it was sent (chat lines, action bar, boss bars, tab header and footer, its scoreboard) so the
 * console and tests can read what the player would see.
 */
public class Player implements CommandSender, Audience {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = new CopyOnWriteArraySet<>();
    private volatile World world;
    private volatile boolean online = true;
    private volatile Scoreboard scoreboard;
    private volatile Component actionBar = Component.empty();
    private volatile Component header = Component.empty();
    private volatile Component footer = Component.empty();

    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
        // Offline-mode UUID, so a name always gets the same id.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    /** No network lies between the stand-in server and its players. */
    public int getPing() { return 0; }
    public double getHealth() { return 20.0; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    @Override public boolean hasPermission(String node) { return permissions.contains(node); }
    public void addPermission(String node) { permissions.add(node); }

    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard board) { this.scoreboard = board; }

    // ──── What the player was sent ────
    @Override public void sendMessage(String message) { chat.add(message); }
    @Override public void sendMessage(Component message) { chat.add(MiniMessage.miniMessage().serialize(message)); }
    @Override public void sendActionBar(Component message) { actionBar = message; }
    @Override public void showBossBar(BossBar bar) { bossBars.add(bar); }
    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }
    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    /** Chat lines received, oldest first; the list is live, so a reader may clear it. */
    public List<String> getChat() { return chat; }
    public Component getActionBar() { return actionBar; }
    public Set<BossBar> getBossBars() { return bossBars; }
    public Component getPlayerListHeader() { return header; }
    public Component getPlayerListFooter() { return footer; }
}
