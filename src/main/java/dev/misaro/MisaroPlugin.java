/*
 * Bootstraps the plugin: loads configuration, attaches the optional LuckPerms and PlaceholderAPI
 * hooks, starts the animation tick counter, then builds each display module enabled in the
 * "config" file and registers it as an event listener. Engines, hooks and modules live in fields
 * that other classes reach through the getters, so a disabled module or absent hook leaves its
 * getter returning null. onDisable and fullReload walk the same fields with null checks, and
 * configuration must be reread before animations and modules, since both read their files through
 * getConfigManager().
 */
package dev.misaro;

import dev.misaro.animation.AnimationEngine;
import dev.misaro.announcer.AnnouncerManager;
import dev.misaro.command.MisaroCommand;
import dev.misaro.condition.ConditionEngine;
import dev.misaro.config.ConfigManager;
import dev.misaro.hook.LuckPermsHook;
import dev.misaro.hook.PlaceholderAPIHook;
import dev.misaro.nametag.NameTagManager;
import dev.misaro.scoreboard.ScoreboardManager;
import dev.misaro.studio.StudioServer;
import dev.misaro.tablist.TablistManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class MisaroPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private ConditionEngine conditionEngine;
    private AnimationEngine animationEngine;
    private TablistManager tablistManager;
    private ScoreboardManager scoreboardManager;
    private NameTagManager nameTagManager;
    private AnnouncerManager announcerManager;
    private StudioServer studioServer;
    private LuckPermsHook luckPermsHook;
    private PlaceholderAPIHook papiHook;

    @Override
    public void onEnable() {
        // Start time, used only for the elapsed-time message at the end of onEnable.
        long t = System.currentTimeMillis();

        // ──────────── Core ────────────
        configManager = new ConfigManager(this);
        // Loaded before anything else because the animation engine and every module read their
        // settings through getConfigManager().
        configManager.loadAll();

        // ──────────── LuckPerms ────────────
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            // A failure while building the hook is logged and leaves luckPermsHook null, so
            // hasLuckPerms() reports false and the cache-eviction listener below is never
            // registered.
            try {
                luckPermsHook = new LuckPermsHook(this);
                getLogger().info("[Hook] LuckPerms ✓");
            } catch (Exception e) {
                getLogger().warning("[Hook] LuckPerms hook failed: " + e.getMessage());
            }
        }

        // ──────────── PlaceholderAPI ────────────
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Created only when PlaceholderAPI is loaded; otherwise papiHook stays null and
            // hasPAPI() returns false.
            papiHook = new PlaceholderAPIHook(this);
            getLogger().info("[Hook] PlaceholderAPI ✓");
        }

        // ──────────── Engines ────────────
        conditionEngine = new ConditionEngine(this);
        animationEngine = new AnimationEngine(this);
        // Animations are loaded and their tick timer started before any module exists, because
        // announcer text resolves %animation:NAME% tokens through this engine.
        animationEngine.load();
        animationEngine.start();

        // ──────────── Modules ────────────
        FileConfiguration modules = configManager.get("config");

        // Each module defaults to enabled when its key is missing; a disabled module keeps a null
        // field, which onDisable, fullReload and callers of the getters must tolerate.
        if (modules.getBoolean("modules.scoreboard", true)) {
            scoreboardManager = new ScoreboardManager(this);
            getServer().getPluginManager().registerEvents(scoreboardManager, this);
            scoreboardManager.start();
        }

        if (modules.getBoolean("modules.nametag", true)) {
            nameTagManager = new NameTagManager(this);
            getServer().getPluginManager().registerEvents(nameTagManager, this);
            nameTagManager.start();
        }

        if (modules.getBoolean("modules.tablist", true)) {
            tablistManager = new TablistManager(this);
            getServer().getPluginManager().registerEvents(tablistManager, this);
            tablistManager.start();
        }

        if (modules.getBoolean("modules.announcer", true)) {
            announcerManager = new AnnouncerManager(this);
            getServer().getPluginManager().registerEvents(announcerManager, this);
            announcerManager.start();
        }

        // ──────────── LuckPerms Cache Eviction ────────────
        if (luckPermsHook != null) {
            // Anonymous listener that drops a quitting player's cached LuckPerms entry by UUID; it
            // exists only when the hook was created.
            getServer().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onQuit(PlayerQuitEvent e) {
                    luckPermsHook.invalidate(e.getPlayer().getUniqueId());
                }
            }, this);
        }

        // ──────────── Command ────────────
        PluginCommand cmd = getCommand("misaro");
        // getCommand returns null when "misaro" is not declared in the plugin descriptor, in which
        // case the command is left unwired without a message.
        if (cmd != null) {
            MisaroCommand handler = new MisaroCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // ──────────── Studio Server ────────────
        studioServer = new StudioServer(this);
        // Started after every other component has been created.
        studioServer.start();

        getLogger().info("Enabled in " + (System.currentTimeMillis() - t) + "ms."
                + (hasLuckPerms() ? " LuckPerms ✓" : "")
                + (hasPAPI() ? " PAPI ✓" : ""));
    }

    @Override
    public void onDisable() {
        // Every shutdown is null-guarded because onEnable may have skipped a module or stopped
        // before assigning a field.
        if (studioServer != null) studioServer.shutdown();
        if (animationEngine != null) animationEngine.shutdown();
        if (tablistManager != null) tablistManager.shutdown();
        if (announcerManager != null) announcerManager.shutdown();
        if (nameTagManager != null)   nameTagManager.shutdown();
        if (scoreboardManager != null) scoreboardManager.shutdown();
        getLogger().info("Disabled.");
    }

    /**
     * Configs are reread first, then the animation timer is cancelled and animations reloaded so
     * modules see the new frames, then modules reload. The announcer is stopped and started
     * instead, which hides and discards its boss bars and timers and rebuilds them from the new
     * config. The condition engine, hooks and studio server are left as they are, and modules
     * disabled at startup stay absent even if now enabled.
     */
    public void fullReload() {
        configManager.reloadAll();
        animationEngine.shutdown();
        animationEngine.load();
        animationEngine.start();
        if (scoreboardManager != null) scoreboardManager.reload();
        if (nameTagManager != null)    nameTagManager.reload();
        if (tablistManager != null)    tablistManager.reload();
        if (announcerManager != null)  { announcerManager.shutdown(); announcerManager.start(); }
        getLogger().info("Reloaded.");
    }

    // ──────────── Getters ────────────
    public StudioServer getStudioServer() { return studioServer; }
    public ConfigManager getConfigManager() { return configManager; }
    public ConditionEngine getConditionEngine() { return conditionEngine; }
    public AnimationEngine getAnimationEngine() { return animationEngine; }
    public TablistManager getTablistManager() { return tablistManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public NameTagManager getNameTagManager() { return nameTagManager; }
    public AnnouncerManager getAnnouncerManager() { return announcerManager; }
    /**
     * True only when the LuckPerms hook was built without an exception.
     */
    public boolean hasLuckPerms() { return luckPermsHook != null; }
    public LuckPermsHook getLuckPermsHook() { return luckPermsHook; }
    public boolean hasPAPI() { return papiHook != null; }
    public PlaceholderAPIHook getPapiHook() { return papiHook; }
}
