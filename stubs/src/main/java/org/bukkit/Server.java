package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Stand-in for Paper's Server (no registry serves the Paper API): the calls the plug-in makes on its host. */
public interface Server {
    String getName();
    String getVersion();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    int getMaxPlayers();
    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();
}
