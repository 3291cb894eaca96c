/*
 * Keeps each online player's tab-list header and footer in step with the "tablist" config. A full
 * send, triggered by the refresh timer, join, world change, refreshAll, refreshPlayer or reload,
 * picks a design and resolves placeholders. It caches that text per player in animCache, then
 * applies the animation engine and sends the result. A second, optional timer only re-applies
 * animations to the cached text. Task ids of -1 mean "not scheduled", and start, shutdown and
 * reload depend on that sentinel.
 */
package dev.misaro.tablist;

import dev.misaro.MisaroPlugin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TablistManager implements Listener {

    private final MisaroPlugin plugin;
    private final MiniMessage mm;
    /**
     * Per player, {header, footer} after placeholder resolution but before animation; sendAnimOnly
     * skips players with no entry.
     */
    private final ConcurrentHashMap<UUID, String[]> animCache = new ConcurrentHashMap<>();
    private int taskId     = -1;
    private int animTaskId = -1;

    public TablistManager(MisaroPlugin plugin) {
        this.plugin = plugin;
        this.mm     = MiniMessage.miniMessage();
    }

    public void start() {
        // Prevents a second refresh timer; reload calls shutdown first, so the id is back to -1.
        if (taskId != -1) return;
        long interval = plugin.getConfigManager().get("tablist")
                .getLong("refresh-interval-ticks", 20L);
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers())
                sendFull(p);
        }, interval, interval).getTaskId();
        startAnimationTask();
    }

    private void startAnimationTask() {
        // Cancels any earlier animation timer so rescheduling never runs two at once.
        if (animTaskId != -1) {
            Bukkit.getScheduler().cancelTask(animTaskId);
            animTaskId = -1;
        }
        // With no animations, no animation timer exists and animTaskId stays -1.
        if (!plugin.getAnimationEngine().hasAnimations()) return;
        int animInterval = plugin.getAnimationEngine().getMinInterval();
        animTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendAnimOnly(p);
            }
        }, animInterval, animInterval).getTaskId();
    }

    public void shutdown() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        if (animTaskId != -1) {
            Bukkit.getScheduler().cancelTask(animTaskId);
            animTaskId = -1;
        }
        animCache.clear();
    }

    public void reload() {
        shutdown();
        start();
        // Sends immediately instead of waiting for the new timer's first run.
        for (Player p : Bukkit.getOnlinePlayers())
            sendFull(p);
    }

    public void refreshAll() {
        // Dropping every entry first means sendAnimOnly skips a player until sendFull has rebuilt
        // that player's entry.
        animCache.clear();
        for (Player p : Bukkit.getOnlinePlayers())
            sendFull(p);
    }

    public void refreshPlayer(Player player) {
        if (player == null || !player.isOnline()) return;
        animCache.remove(player.getUniqueId());
        sendFull(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // The first send is delayed 10 ticks after the join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendFull(e.getPlayer()), 10L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        animCache.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // Clearing the entry stops the animation timer from sending old text until the send
        // scheduled 2 ticks later rebuilds it.
        animCache.remove(e.getPlayer().getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendFull(e.getPlayer()), 2L);
    }

    private void sendFull(Player player) {
        if (!player.isOnline()) return;
        FileConfiguration cfg = plugin.getConfigManager().get("tablist");

        List<String> header = null, footer = null;

        ConfigurationSection designsSec = cfg.getConfigurationSection("designs");
        if (designsSec != null) {
            // The first non-default design in section key order whose condition is non-blank and
            // true wins. "default" is used only when none match and it is a section. Without
            // designs, or when "default" is not a section, the top-level header and footer below
            // apply.
            for (String key : designsSec.getKeys(false)) {
                if (key.equals("default")) continue;
                String cond = cfg.getString("designs." + key + ".display-condition", "");
                if (!cond.isBlank() && plugin.getConditionEngine().evaluate(player, cond)) {
                    header = cfg.getStringList("designs." + key + ".header");
                    footer = cfg.getStringList("designs." + key + ".footer");
                    break;
                }
            }
            if (header == null && cfg.isConfigurationSection("designs.default")) {
                header = cfg.getStringList("designs.default.header");
                footer = cfg.getStringList("designs.default.footer");
            }
        }

        if (header == null) {
            String h = cfg.getString("header", "");
            String f = cfg.getString("footer", "");
            // The plain strings are split on newlines, for example "A\nB" into ["A","B"], and
            // joined back below; an empty string gives an empty list.
            header = h.isEmpty() ? List.of() : List.of(h.split("\n"));
            footer = f.isEmpty() ? List.of() : List.of(f.split("\n"));
        }

        // Placeholder-resolved text is cached so the animation task only re-applies animations
        String headerPreAnim = resolve(player, String.join("\n", header));
        String footerPreAnim = resolve(player, String.join("\n", footer));
        // Stored before animation so the animation timer can re-run only the animation step on
        // this text.
        animCache.put(player.getUniqueId(), new String[]{ headerPreAnim, footerPreAnim });

        String headerFinal = plugin.getAnimationEngine().resolve(headerPreAnim);
        String footerFinal = plugin.getAnimationEngine().resolve(footerPreAnim);
        player.sendPlayerListHeaderAndFooter(parse(headerFinal), parse(footerFinal));
    }

    private void sendAnimOnly(Player player) {
        if (!player.isOnline()) return;
        String[] cached = animCache.get(player.getUniqueId());
        if (cached == null) return;
        String h = plugin.getAnimationEngine().resolve(cached[0]);
        String f = plugin.getAnimationEngine().resolve(cached[1]);
        player.sendPlayerListHeaderAndFooter(parse(h), parse(f));
    }

    /**
     * Built-in tokens are replaced first and PlaceholderAPI runs afterwards on the result.
     * {health} is formatted with the default locale, unlike the status API.
     */
    private String resolve(Player p, String text) {
        if (text == null) return "";
        text = text
                .replace("{player}", p.getName())
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{max}",    String.valueOf(Bukkit.getMaxPlayers()))
                .replace("{ping}",   String.valueOf(p.getPing()))
                .replace("{world}",  p.getWorld().getName())
                .replace("{tps}",    tps())
                .replace("{health}", String.format("%.1f", p.getHealth()))
                .replace("{rank}",   plugin.hasLuckPerms()
                        ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default");
        if (plugin.hasPAPI())
            text = plugin.getPapiHook().setPlaceholders(p, text);
        return text;
    }

    private Component parse(String text) {
        // Text that MiniMessage cannot parse is shown as plain text with its tags visible.
        try { return mm.deserialize(text); }
        catch (Exception e) { return Component.text(text); }
    }

    private String tps() {
        // Where Bukkit.getTPS does not exist, NoSuchMethodError is caught and "20.0" reported.
        try { return String.format("%.1f", Math.min(20.0, Bukkit.getTPS()[0])); }
        catch (NoSuchMethodError e) { return "20.0"; }
    }
}
