/*
 * Runs two rotating announcements: one Adventure boss bar per configured channel, shown to every
 * online player, and an action-bar line sent to each player every tick, both stepping through
 * their line lists on per-tick counters. start() builds bars and timers from the "announcer"
 * config; shutdown() cancels the timers, hides the bars and forgets them, so a reload needs both
 * calls in that order. Join and quit handlers keep bar visibility in step with players who arrive
 * or leave while running. Text passes animation tokens, brace placeholders and optional
 * PlaceholderAPI before MiniMessage parsing.
 */
package dev.misaro.announcer;

import dev.misaro.MisaroPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AnnouncerManager implements Listener {

    private final MisaroPlugin plugin;
    private final MiniMessage mm;

    /**
     * Keyed by channel name in config order; onJoin and onQuit show or hide every entry.
     */
    private final Map<String, BossBar> bossBars = new LinkedHashMap<>();
    /**
     * One repeating task per boss-bar channel, all cancelled by shutdown.
     */
    private final List<Integer> bbTaskIds = new ArrayList<>();
    private int abTaskId = -1;

    public AnnouncerManager(MisaroPlugin plugin) {
        this.plugin = plugin;
        this.mm = MiniMessage.miniMessage();
    }

    public void start() {
        FileConfiguration cfg = plugin.getConfigManager().get("announcer");

        // ──────────── BossBar ────────────
        if (cfg.getBoolean("bossbar.enabled", true)) {
            ConfigurationSection channels = cfg.getConfigurationSection("bossbar.channels");
            if (channels != null) {
                for (String key : channels.getKeys(false)) {
                    String path = "bossbar.channels." + key;
                    List<String> lines = cfg.getStringList(path + ".lines");
                    // Channels with no lines are skipped so the modulo in the timer never divides
                    // by zero.
                    if (lines.isEmpty()) continue;

                    BossBar.Color color = parseBBColor(cfg.getString(path + ".color", "YELLOW"));
                    BossBar.Overlay overlay = parseBBOverlay(cfg.getString(path + ".overlay", "PROGRESS"));
                    // Ticks each line stays on the bar before the next one; default 200.
                    long interval = cfg.getLong(path + ".interval-ticks", 200L);

                    // Progress is fixed at full; the name starts empty and is set on the timer's
                    // first run.
                    BossBar bar = BossBar.bossBar(Component.empty(), 1.0f, color, overlay);
                    bossBars.put(key, bar);

                    // Show to existing players
                    for (Player p : Bukkit.getOnlinePlayers()) p.showBossBar(bar);

                    int[] state = {0, 0}; // [tick, lineIdx]
                    int tid = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                        // The bar is shared by all viewers, so updateBossBar fills only
                        // placeholders that need no player.
                        updateBossBar(bar, lines, state[1]);
                        if (++state[0] >= interval) {
                            state[0] = 0;
                            state[1] = (state[1] + 1) % lines.size();
                        }
                    }, 0L, 1L).getTaskId();
                    bbTaskIds.add(tid);
                }
            }
        }

        // ──────────── ActionBar ────────────
        if (cfg.getBoolean("actionbar.enabled", true)) {
            List<String> lines = cfg.getStringList("actionbar.lines");
            long abInterval = cfg.getLong("actionbar.interval-ticks", 80L);
            if (!lines.isEmpty()) {
                int[] state = {0, 0};
                // Action-bar lines are resolved per player, unlike boss-bar text, so {player},
                // {ping} and similar work here.
                abTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                    String raw = lines.get(state[1]);
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // An exception for one player is swallowed so the others still receive the
                        // line.
                        try { p.sendActionBar(parse(resolve(p, raw))); } catch (Exception ignored) {}
                    }
                    if (++state[0] >= abInterval) {
                        state[0] = 0;
                        state[1] = (state[1] + 1) % lines.size();
                    }
                }, 0L, 1L).getTaskId();
            }
        }
    }

    public void shutdown() {
        for (int tid : bbTaskIds) Bukkit.getScheduler().cancelTask(tid);
        bbTaskIds.clear();
        // Reset to -1 so a second shutdown does not cancel a stale id.
        if (abTaskId != -1) { Bukkit.getScheduler().cancelTask(abTaskId); abTaskId = -1; }
        for (BossBar bar : bossBars.values()) {
            // Bars are hidden from current players before the map is cleared, since onQuit can no
            // longer reach them afterwards.
            for (Player p : Bukkit.getOnlinePlayers()) try { p.hideBossBar(bar); } catch (Exception ignored) {}
        }
        bossBars.clear();
    }

    // ──────────── Events ────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Bars are shown 10 ticks after the join, using whatever bossBars holds when the task
        // runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (BossBar bar : bossBars.values()) try { p.showBossBar(bar); } catch (Exception ignored) {}
        }, 10L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        for (BossBar bar : bossBars.values()) try { e.getPlayer().hideBossBar(bar); } catch (Exception ignored) {}
    }

    // ──────────── Helpers ────────────

    private void updateBossBar(BossBar bar, List<String> lines, int idx) {
        String raw = plugin.getAnimationEngine().resolve(lines.get(idx));
        // Only {online}, {max} and {tps} are filled; other brace tokens stay literal on boss bars.
        raw = raw.replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                 .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                 .replace("{tps}", tps());
        bar.name(parse(raw));
    }

    private String resolve(Player p, String text) {
        if (text == null) return "";
        text = plugin.getAnimationEngine().resolve(text);
        text = text.replace("{player}", p.getName())
                   .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                   .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                   .replace("{ping}", String.valueOf(p.getPing()))
                   .replace("{world}", p.getWorld().getName())
                   .replace("{tps}", tps())
                   .replace("{health}", String.format("%.1f", p.getHealth()))
                   .replace("{rank}", plugin.hasLuckPerms()
                           ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default");
        // PlaceholderAPI runs after the built-in replacements, so it receives text whose brace
        // tokens are already filled.
        if (plugin.hasPAPI()) {
            text = plugin.getPapiHook().setPlaceholders(p, text);
        }
        return text;
    }

    private Component parse(String text) {
        // If MiniMessage throws, anything between angle brackets is stripped by regex and the rest
        // is shown as plain text.
        try { return mm.deserialize(text); }
        catch (Exception e) { return Component.text(text.replaceAll("<[^>]+>", "")); }
    }

    private String tps() {
        // First TPS figure capped at 20.0 and formatted to one decimal; servers whose API lacks
        // getTPS give "20.0".
        try { return String.format("%.1f", Math.min(20.0, Bukkit.getTPS()[0])); }
        catch (NoSuchMethodError e) { return "20.0"; }
    }

    /**
     * Matches the enum name case-insensitively; any failure falls back to YELLOW, as the overlay
     * parser falls back to PROGRESS.
     */
    private static BossBar.Color parseBBColor(String s) {
        try { return BossBar.Color.valueOf(s.toUpperCase()); } catch (Exception e) { return BossBar.Color.YELLOW; }
    }

    private static BossBar.Overlay parseBBOverlay(String s) {
        try { return BossBar.Overlay.valueOf(s.toUpperCase()); } catch (Exception e) { return BossBar.Overlay.PROGRESS; }
    }
}
