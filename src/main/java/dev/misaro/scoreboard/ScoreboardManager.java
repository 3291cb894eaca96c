package dev.misaro.scoreboard;

import dev.misaro.MisaroPlugin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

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
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * ScoreboardManager.
 *
 *   - refreshFull()  : full reconcile at refresh-interval (default 10 ticks).
 *                      Resolves all placeholders, caches the PRE-ANIMATION
 *                      strings, and applies them to the live board.
 *   - refreshAnimOnly(): lightweight task at the animation engine's minimum
 *                      frame interval. Reads the cached pre-animation strings
 *                      (no PAPI, no condition eval, no team create/remove) and
 *                      only re-resolves animation tokens, then calls team.prefix()
 *                      + objective.displayName().
 */
public final class ScoreboardManager implements Listener {

    private final MisaroPlugin plugin;
    private final MiniMessage     mm;
    /**
     * One private board per player that has been set up; NameTagManager puts its teams on these
     * through getPlayerBoard.
     */
    private final ConcurrentHashMap<UUID, BoardData> boards = new ConcurrentHashMap<>();

    // ── Animation optimiser cache ──────────────────────────────────────────
    // Stores the PRE-ANIMATION resolved strings for each player so the anim-only
    // task can re-apply animations without re-running PAPI/condition evaluation.
    // Index 0 = title; index 1..15 = line text (empty string when absent).
    private final ConcurrentHashMap<UUID, String[]> animCache = new ConcurrentHashMap<>();

    private int taskId     = -1;
    private int animTaskId = -1;

    private static final int LINES = 15;

    /**
     * Entry i is i+1 spaces, from " " up to 15 spaces, giving each line a distinct invisible score
     * holder; the visible text is its team's prefix.
     */
    private static final String[] ENTRIES = new String[LINES];
    static {
        for (int i = 0; i < LINES; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j <= i; j++) sb.append(" ");
            ENTRIES[i] = sb.toString();
        }
    }

    public ScoreboardManager(MisaroPlugin plugin) {
        this.plugin = plugin;
        this.mm     = MiniMessage.miniMessage();
    }

    public void start() {
        // Does nothing while the refresh task is running; reload stops it first.
        if (taskId != -1) return;
        long ticks = plugin.getConfigManager().get("scoreboard").getLong("refresh-interval-ticks", 10L);
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) refreshFull(p);
        }, ticks, ticks).getTaskId();

        startAnimationTask();
    }

    /** (Re)starts the lightweight animation ticker at the minimum frame interval. */
    private void startAnimationTask() {
        if (animTaskId != -1) { Bukkit.getScheduler().cancelTask(animTaskId); animTaskId = -1; }
        if (!plugin.getAnimationEngine().hasAnimations()) return;
        int animInterval = plugin.getAnimationEngine().getMinInterval();
        animTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) refreshAnimOnly(p);
        }, animInterval, animInterval).getTaskId();
    }

    /**
     * false stops the tasks but keeps boards and cache; true also moves online players back to the
     * main scoreboard and forgets them.
     */
    public void shutdown(boolean full) {
        if (taskId     != -1) { Bukkit.getScheduler().cancelTask(taskId);     taskId     = -1; }
        if (animTaskId != -1) { Bukkit.getScheduler().cancelTask(animTaskId); animTaskId = -1; }
        if (full) {
            Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
            for (BoardData d : boards.values()) {
                try { if (d.player.isOnline()) d.player.setScoreboard(main); } catch (Exception ignored) {}
            }
            boards.clear();
            animCache.clear();
        }
    }

    /** Stops the tasks and always removes the boards. */
    public void shutdown() { shutdown(true); }

    public void reload() {
        shutdown(false);
        animCache.clear();
        // Existing boards are kept with their teams; only players without one get a new board.
        for (Player p : Bukkit.getOnlinePlayers()) if (!boards.containsKey(p.getUniqueId())) setupBoard(p);
        start();
        refreshAll();
    }

    public void refreshAll() {
        // Refilled below only for players whose refresh reaches the caching step; the rest stop
        // animating.
        animCache.clear(); // Invalidate cache on full refresh
        for (Player p : Bukkit.getOnlinePlayers()) refreshFull(p);
    }

    public void refreshPlayer(Player player) {
        if (player == null || !player.isOnline()) return;
        animCache.remove(player.getUniqueId()); // Force cache miss on player change
        refreshFull(player);
    }

    /**
     * Null before the board is set up, 2 ticks after join, and after quit.
     */
    public Scoreboard getPlayerBoard(UUID uuid) {
        BoardData d = boards.get(uuid);
        return d != null ? d.board : null;
    }

    // ── Events ────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> setupBoard(e.getPlayer()), 2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        BoardData d = boards.remove(e.getPlayer().getUniqueId());
        animCache.remove(e.getPlayer().getUniqueId());
        if (d != null) try { d.objective.unregister(); } catch (Exception ignored) {}
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        animCache.remove(e.getPlayer().getUniqueId()); // Invalidate on world change
        // The anim task leaves this board alone until the refresh a tick later, which may select a
        // worlds.<name> section.
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshFull(e.getPlayer()), 1L);
    }

    // ── Board setup ───────────────────────────────────────────────────────

    public void setupBoard(Player player) {
        if (!player.isOnline()) return;

        // Running setup again replaces the board and unregisters the old objective.
        BoardData existing = boards.remove(player.getUniqueId());
        if (existing != null) try { existing.objective.unregister(); } catch (Exception ignored) {}

        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        player.setScoreboard(board);

        Objective obj = board.registerNewObjective("misaro", Criteria.DUMMY, Component.text("Loading..."));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        hideNumbers(obj);

        for (int i = 0; i < LINES; i++) {
            Team team = board.registerNewTeam("line" + i);
            team.addEntry(ENTRIES[i]);
            team.prefix(Component.empty());
            team.suffix(Component.empty());
            // Team line0 scores 15 and line14 scores 1, so the sidebar shows lines in index order
            // from the top.
            obj.getScore(ENTRIES[i]).setScore(LINES - i);
        }

        boards.put(player.getUniqueId(), new BoardData(player, board, obj));
        // The title reads "Loading..." until this refresh; from onJoin that is 6 ticks after
        // joining.
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshFull(player), 4L);
    }

    private void hideNumbers(Objective obj) {
        // A blank number format hides the score numbers; where that API is missing the error is
        // ignored and the numbers stay visible.
        try { obj.numberFormat(NumberFormat.blank()); }
        catch (NoSuchMethodError | NoClassDefFoundError | Exception ignored) {}
    }

    // ── Refresh — full reconcile ──────────────────────────────────────────

    /**
     * Full resolve: evaluates conditions, selects config section, resolves all
     * placeholders (PAPI, built-ins) and then applies them to the board.
     * Stores PRE-ANIMATION strings in animCache so refreshAnimOnly() can
     * re-apply animation tokens cheaply on the faster tick cycle.
     *
     * PAPI is executed once per player here, not on the anim tick.
     */
    private void refreshFull(Player player) {
        if (!player.isOnline()) return;
        BoardData d = boards.get(player.getUniqueId());
        if (d == null) return;

        FileConfiguration cfg = plugin.getConfigManager().get("scoreboard");
        // Returns before caching, so the board keeps its last text without animation.
        if (!cfg.getBoolean("enabled", true)) return;

        String section = findSection(player, cfg);
        if (section == null) return;
        if (!cfg.getBoolean(section + ".enabled", true)) return;

        // Only the first 15 lines are used; missing ones become empty.
        List<String> rawLines = cfg.getStringList(section + ".lines");
        String titleRaw       = cfg.getString(section + ".title", "<gold>Server</gold>");

        // Resolve title and all lines fully (PAPI + built-ins). No animations here.
        String   titlePreAnim = resolve(player, titleRaw);
        // Index 0 holds the title and 1..15 the lines, all after placeholders but before animation
        // tokens.
        String[] cache        = new String[1 + LINES];
        cache[0] = titlePreAnim;

        List<String> resolvedLines = new ArrayList<>(LINES);
        for (int i = 0; i < LINES; i++) {
            String preAnim = i < rawLines.size() ? resolve(player, rawLines.get(i)) : "";
            cache[1 + i] = preAnim;
            resolvedLines.add(preAnim);
        }

        animCache.put(player.getUniqueId(), cache);
        applyToBoard(d, titlePreAnim, resolvedLines);
    }

    /**
     * Lightweight animation-only refresh: runs on the animation engine's minimum
     * frame interval. Reads the cached pre-animation strings and re-applies
     * animation tokens without touching PAPI, conditions, or teams lifecycle.
     */
    private void refreshAnimOnly(Player player) {
        if (!player.isOnline()) return;
        BoardData d = boards.get(player.getUniqueId());
        if (d == null) return;

        String[] cache = animCache.get(player.getUniqueId());
        if (cache == null) return; // No cached state yet — wait for next full refresh

        // cache[0] = title (pre-animation), cache[1..15] = lines (pre-animation)
        List<String> lines = new ArrayList<>(LINES);
        for (int i = 0; i < LINES; i++) lines.add(cache[1 + i]);

        applyToBoard(d, cache[0], lines);
    }

    /**
     * Applies title + lines to the live board by re-running AnimationEngine
     * and calling Bukkit Scoreboard APIs.
     */
    private void applyToBoard(BoardData d, String titlePreAnim, List<String> linesPreAnim) {
        try {
            // Re-apply animation at the current frame to produce the current display text.
            Component title = parse(plugin.getAnimationEngine().resolve(titlePreAnim));
            d.objective.displayName(title);
            // Reapplied on every apply, including each animation tick.
            hideNumbers(d.objective);

            for (int i = 0; i < LINES; i++) {
                Team team = d.board.getTeam("line" + i);
                if (team == null) continue;
                String raw = i < linesPreAnim.size() ? linesPreAnim.get(i) : "";
                Component comp = raw.isEmpty() ? Component.empty()
                        : parse(plugin.getAnimationEngine().resolve(raw));
                // Only prefixes change here; suffixes stay empty from setup.
                team.prefix(comp);
            }
        } catch (Exception e) {
            // An exception skips the remaining lines for this apply and is logged with its stack
            // trace.
            plugin.getLogger().log(Level.WARNING, "[Scoreboard] apply error for " + d.player.getName(), e);
        }
    }

    // ── Section selection ─────────────────────────────────────────────────

    private String findSection(Player player, FileConfiguration cfg) {
        // Order: first enabled scoreboards entry other than default whose display-condition is
        // blank or passes, in key order; then scoreboards.default; then worlds.<world>; then
        // top-level default; null means no update.
        ConfigurationSection scoreboards = cfg.getConfigurationSection("scoreboards");
        if (scoreboards != null) {
            for (String key : scoreboards.getKeys(false)) {
                // default is skipped here so it only acts as the fallback, wherever it sits in the
                // file.
                if (key.equalsIgnoreCase("default")) continue;
                String path = "scoreboards." + key;
                if (!cfg.getBoolean(path + ".enabled", true)) continue;
                String cond = cfg.getString(path + ".display-condition", "");
                if (!cond.isBlank() && !plugin.getConditionEngine().evaluate(player, cond)) continue;
                return path;
            }
            String defPath = "scoreboards.default";
            if (scoreboards.contains("default") && cfg.getBoolean(defPath + ".enabled", true)) {
                String cond = cfg.getString(defPath + ".display-condition", "");
                if (cond.isBlank() || plugin.getConditionEngine().evaluate(player, cond)) return defPath;
            }
        }
        String worldPath = "worlds." + player.getWorld().getName();
        if (cfg.isConfigurationSection(worldPath)) return worldPath;
        if (cfg.isConfigurationSection("default")) return "default";
        return null;
    }

    // ── Placeholder resolution ────────────────────────────────────────────

    private String resolve(Player p, String text) {
        if (text == null) return "";
        // Built-in tokens are replaced before PlaceholderAPI runs; {health} and {tps} keep one
        // decimal, e.g. 19.5.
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
        if (plugin.hasPAPI()) text = plugin.getPapiHook().setPlaceholders(p, text);
        return text;
    }

    private Component parse(String text) {
        // A MiniMessage error falls back to plain text with tags stripped.
        try { return mm.deserialize(text); }
        catch (Exception e) { return Component.text(text.replaceAll("<[^>]+>", "")); }
    }

    private String tps() {
        // First TPS value, capped so 20.03 shows "20.0"; without getTPS it always reports "20.0".
        try { return String.format("%.1f", Math.min(20.0, Bukkit.getTPS()[0])); }
        catch (NoSuchMethodError ignored) { return "20.0"; }
    }

    private record BoardData(Player player, Scoreboard board, Objective objective) {}
}
