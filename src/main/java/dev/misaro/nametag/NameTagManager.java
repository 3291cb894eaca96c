/*
 * Gives every online player a rank-based name tag by placing them in a scoreboard team on each
 * viewer's own board, taken from ScoreboardManager. A timer calls applyFull for every target and
 * viewer pair; applyFull reads the rank settings, builds a team name and stores the resolved
 * prefix, suffix and team name in animCache. A faster animation timer reuses that cache to update
 * only prefix and suffix on teams that already exist. Join, quit and world-change events rebuild
 * or drop entries between timer runs. When a viewer has no board yet, the pair is skipped until a
 * later refresh.
 */
package dev.misaro.nametag;

import dev.misaro.MisaroPlugin;
import dev.misaro.scoreboard.ScoreboardManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class NameTagManager implements Listener {

    private final MisaroPlugin plugin;
    private final MiniMessage     mm;
    /**
     * A value of -1 means no timer is scheduled; start() uses it to avoid scheduling a second
     * timer.
     */
    private int taskId     = -1;
    private int animTaskId = -1;

    // ── Animation optimiser cache ──────────────────────────────────────────
    // Stores PRE-ANIMATION resolved prefix/suffix and the team name per player.
    // A separate animTaskId task does a lightweight team.prefix()/team.suffix()
    // update instead of re-creating teams.
    private final ConcurrentHashMap<UUID, String[]> animCache = new ConcurrentHashMap<>();

    public NameTagManager(MisaroPlugin plugin) {
        this.plugin = plugin;
        this.mm     = MiniMessage.miniMessage();
    }

    public void start() {
        if (taskId != -1) return;
        // The setting is used as both the first delay and the period, so with the default of 40
        // the first refresh runs two seconds after start.
        long ticks = plugin.getConfigManager().get("nametag").getLong("refresh-interval-ticks", 40L);
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll, ticks, ticks).getTaskId();
        startAnimationTask();
    }

    private void startAnimationTask() {
        // Cancelling first ensures a restart never leaves two animation timers running.
        if (animTaskId != -1) { Bukkit.getScheduler().cancelTask(animTaskId); animTaskId = -1; }
        if (!plugin.getAnimationEngine().hasAnimations()) return;
        // The interval is clamped to at least two ticks, so an engine minimum of 1 still gives a
        // period of 2.
        int animInterval = Math.max(2, plugin.getAnimationEngine().getMinInterval());
        animTaskId = Bukkit.getScheduler().runTaskTimer(
                plugin, this::refreshAnimOnly, animInterval, animInterval).getTaskId();
    }

    public void shutdown() {
        if (taskId     != -1) { Bukkit.getScheduler().cancelTask(taskId);     taskId     = -1; }
        if (animTaskId != -1) { Bukkit.getScheduler().cancelTask(animTaskId); animTaskId = -1; }
        animCache.clear();
    }

    public void reload() {
        // The tasks are cancelled here because start() returns early while taskId is set;
        // refreshAll then refills the cache before the timers restart.
        if (taskId != -1) { Bukkit.getScheduler().cancelTask(taskId); taskId = -1; }
        if (animTaskId != -1) { Bukkit.getScheduler().cancelTask(animTaskId); animTaskId = -1; }
        animCache.clear();
        refreshAll();
        start();
    }

    // ── Full refresh ──────────────────────────────────────────────────────

    public void refreshAll() {
        // Every target gets a team on every viewer's board, so 10 players mean 100 applyFull calls
        // per run.
        for (Player target : Bukkit.getOnlinePlayers())
            for (Player viewer : Bukkit.getOnlinePlayers())
                applyFull(target, viewer);
    }

    /**
     * Lightweight animation-only refresh: updates ONLY prefix/suffix components
     * on existing teams. No team creation/renaming.
     */
    private void refreshAnimOnly() {
        ScoreboardManager sbm = plugin.getScoreboardManager();
        if (sbm == null) return;
        for (Player target : Bukkit.getOnlinePlayers()) {
            String[] cached = animCache.get(target.getUniqueId());
            // Targets not yet cached are skipped until the next full refresh, including those just
            // changing world.
            if (cached == null) continue;
            // Index 0 is the prefix, 1 the suffix and 2 the team name; the components are resolved
            // once per target and shared by all viewers.
            Component prefixComp = cached[0].isEmpty() ? Component.empty()
                    : parse(plugin.getAnimationEngine().resolve(cached[0]));
            Component suffixComp = cached[1].isEmpty() ? Component.empty()
                    : parse(plugin.getAnimationEngine().resolve(cached[1]));
            String teamName = cached[2];
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                try {
                    Scoreboard board = sbm.getPlayerBoard(viewer.getUniqueId());
                    if (board == null) continue;
                    Team team = board.getTeam(teamName);
                    // The team may be missing on this viewer's board if applyFull has not yet run
                    // for this pair; no team is created here.
                    if (team == null) continue;
                    team.prefix(prefixComp);
                    team.suffix(suffixComp);
                } catch (Exception ignored) {}
            }
        }
    }

    public void refreshPlayer(Player player) {
        if (player == null || !player.isOnline()) return;
        // The first loop puts the player's tag on every board, their own included; the second adds
        // everyone else's tag to the player's board and skips the self pair already done.
        for (Player viewer : Bukkit.getOnlinePlayers()) applyFull(player, viewer);
        for (Player target : Bukkit.getOnlinePlayers())
            if (!target.equals(player)) applyFull(target, player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player joining = e.getPlayer();
        // The 22-tick delay falls after the 2-tick board setup that ScoreboardManager schedules on
        // join, so the boards exist by the time applyFull looks them up.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                // The self pair is left to the following call, so joining→joining runs only once.
                if (!viewer.equals(joining)) applyFull(joining, viewer);
                applyFull(viewer, joining);
            }
        }, 22L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player leaving = e.getPlayer();
        // Dropping the cache stops the animation task from updating the departed player's team.
        animCache.remove(leaving.getUniqueId());
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(leaving)) continue;
            ScoreboardManager sbm = plugin.getScoreboardManager();
            if (sbm == null) continue;
            Scoreboard board = sbm.getPlayerBoard(viewer.getUniqueId());
            if (board == null) continue;
            try {
                // Only the entry is removed; the team stays registered on each board.
                Team t = board.getEntryTeam(leaving.getName());
                if (t != null) t.removeEntry(leaving.getName());
            } catch (Exception ignored) {}
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player player = e.getPlayer();
        // The cache is dropped so no stale prefix is animated before the delayed applyFull writes
        // fresh values, for example a new {world}.
        animCache.remove(player.getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) applyFull(player, viewer);
        }, 2L);
    }

    // ── Full team reconciliation ──────────────────────────────────────────

    private void applyFull(Player target, Player viewer) {
        if (!target.isOnline() || !viewer.isOnline()) return;
        try {
            ScoreboardManager sbm = plugin.getScoreboardManager();
            if (sbm == null) return;
            Scoreboard board = sbm.getPlayerBoard(viewer.getUniqueId());
            if (board == null) return;

            FileConfiguration cfg = plugin.getConfigManager().get("nametag");
            // Without LuckPerms every player uses the "default" rank with weight 0.
            String key = plugin.hasLuckPerms()
                    ? plugin.getLuckPermsHook().getPrimaryGroup(target) : "default";
            int weight = plugin.hasLuckPerms()
                    ? plugin.getLuckPermsHook().getRankWeight(target) : 0;

            // Each option is taken from the player's rank, then from ranks.default, then from the
            // literal fallback.
            String  prefix     = cfg.getString("ranks." + key + ".prefix",
                    cfg.getString("ranks.default.prefix", ""));
            String  suffix     = cfg.getString("ranks." + key + ".suffix",
                    cfg.getString("ranks.default.suffix", ""));
            String  nameColor  = cfg.getString("ranks." + key + ".name-color",
                    cfg.getString("ranks.default.name-color", "<white>"));
            String  visRaw     = cfg.getString("ranks." + key + ".name-visibility",
                    cfg.getString("ranks.default.name-visibility", "always"));
            boolean collision  = cfg.getBoolean("ranks." + key + ".collision",
                    cfg.getBoolean("ranks.default.collision", false));

            prefix    = resolve(target, prefix);
            suffix    = resolve(target, suffix);
            nameColor = resolve(target, nameColor);

            // Clamping and inverting the weight makes higher ranks sort first by team name: weight
            // 80 gives 20, 150 gives 0, and -5 gives 100.
            int    w        = 100 - Math.min(100, Math.max(0, weight));
            // For rank "Admin" with weight 80 and a UUID starting 1a2b3c4d, this yields
            // "pt_020_admin_1a2b3c4d".
            String teamName = String.format("pt_%03d_%s_%s", w,
                    sanitise(key, 8), target.getUniqueId().toString().replace("-", "").substring(0, 8));

            // ── Cache pre-animation resolved strings for the animOnly task ────
            animCache.put(target.getUniqueId(), new String[]{ prefix, suffix, teamName });

            // Remove from stale team if necessary
            Team prevTeam = board.getEntryTeam(target.getName());
            // A scoreboard allows an entry in only one team, so a changed rank or weight means
            // leaving the old team before joining the new one.
            if (prevTeam != null && !prevTeam.getName().equals(teamName))
                prevTeam.removeEntry(target.getName());

            // Create or reuse and configure the team
            Team team = board.getTeam(teamName);
            if (team == null) team = board.registerNewTeam(teamName);

            // Animation tokens are resolved only for display; the cache keeps the unresolved text
            // so later frames can advance.
            team.prefix(prefix.isBlank() ? Component.empty() : parse(plugin.getAnimationEngine().resolve(prefix)));
            team.suffix(suffix.isBlank() ? Component.empty() : parse(plugin.getAnimationEngine().resolve(suffix)));
            // Only plain named colors are used; anything else becomes white.
            team.color(resolveColor(nameColor));
            team.setOption(Team.Option.COLLISION_RULE,
                    collision ? Team.OptionStatus.ALWAYS : Team.OptionStatus.NEVER);
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, parseVis(visRaw));
            // The membership check keeps repeated refreshes from re-adding an entry already
            // present.
            if (!team.hasEntry(target.getName())) team.addEntry(target.getName());

        } catch (Exception e) {
            // Failures are logged for each pair, and the surrounding loops continue with the next
            // pair.
            plugin.getLogger().log(Level.WARNING,
                    "[NameTag] apply(" + target.getName() + "→" + viewer.getName() + "): " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private String resolve(Player p, String text) {
        if (text == null) return "";
        text = text
                .replace("{player}", p.getName())
                .replace("{rank}",   plugin.hasLuckPerms()
                        ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default")
                .replace("{world}",  p.getWorld().getName())
                .replace("{ping}",   String.valueOf(p.getPing()))
                .replace("{health}", String.format("%.1f", p.getHealth()));
        // PlaceholderAPI runs after the built-in tokens, so it sees text with those already
        // replaced.
        if (plugin.hasPAPI()) text = plugin.getPapiHook().setPlaceholders(p, text);
        return text;
    }

    private Component parse(String text) {
        // If deserialisation fails, the regex strips every tag and the rest is shown as plain
        // text.
        if (text == null || text.isBlank()) return Component.empty();
        try { return mm.deserialize(text); }
        catch (Exception e) { return Component.text(text.replaceAll("<[^>]+>", "")); }
    }

    private NamedTextColor resolveColor(String mm) {
        if (mm == null || mm.isBlank()) return NamedTextColor.WHITE;
        // "<Gold>" becomes "gold" and maps to GOLD; "<#ff0000>" or "<gold><bold>" match no name
        // and fall back to WHITE.
        String clean = mm.replaceAll("[<>]", "").toLowerCase().trim();
        NamedTextColor color = NamedTextColor.NAMES.value(clean);
        return color != null ? color : NamedTextColor.WHITE;
    }

    private Team.OptionStatus parseVis(String v) {
        if (v == null) return Team.OptionStatus.ALWAYS;
        // Matching ignores case; "always" and any unknown value give ALWAYS.
        return switch (v.toLowerCase()) {
            case "never"             -> Team.OptionStatus.NEVER;
            case "hideforotherteams" -> Team.OptionStatus.FOR_OTHER_TEAMS;
            case "hideforownteam"    -> Team.OptionStatus.FOR_OWN_TEAM;
            default                  -> Team.OptionStatus.ALWAYS;
        };
    }

    private static String sanitise(String s, int max) {
        if (s == null) return "default";
        // "VIP+" becomes "vip" and "Moderator" becomes "moderat", keeping the key part of team
        // names to lowercase letters and digits.
        s = s.toLowerCase().replaceAll("[^a-z0-9]", "");
        return s.length() > max ? s.substring(0, max) : s;
    }
}
