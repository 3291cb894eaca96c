package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Stand-in for Paper's Bukkit (no registry serves the Paper API): hands each static call to the one running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * This stub overwrites any earlier server, whereas Bukkit throws once a server has been set.
     */
    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static double[] getTPS() { return server.getTPS(); }
}
