/*
 * Keeps named frame lists from the "animations" config and a shared tick counter advanced once per
 * server tick by a scheduler task; resolve() replaces each %animation:NAME% token with the frame
 * for the current tick. Until load() runs, tokens come back unchanged, and without start() every
 * animation stays on its first frame. shutdown() stops the counter without resetting it, so
 * animations keep their phase across a reload.
 */
package dev.misaro.animation;

import dev.misaro.MisaroPlugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class AnimationEngine {

    private final MisaroPlugin plugin;
    /**
     * Keyed by lowercased name and rebuilt by load(); a concurrent map so readers never hit a
     * ConcurrentModificationException while it is refilled.
     */
    private final Map<String, AnimDef> animations = new ConcurrentHashMap<>();
    /**
     * Ticks counted since the first start; never reset, and shared by every animation.
     */
    private final AtomicLong tick = new AtomicLong(0);
    private int taskId = -1;

    private static final Pattern PATTERN = Pattern.compile("%animation:([a-zA-Z0-9_-]+)%");

    public AnimationEngine(MisaroPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        animations.clear();
        FileConfiguration cfg = plugin.getConfigManager().get("animations");
        for (String key : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(key);
            if (sec == null) continue;
            // A missing interval defaults to 40 ticks, and anything below 1 is raised to 1 when
            // stored, so the division in resolve never divides by zero.
            int interval = sec.getInt("interval", 40);
            List<String> frames = sec.getStringList("frames");
            // Sections without frames are skipped, so frames.size() in resolve is never zero.
            if (frames.isEmpty()) continue;
            // Lowercased here and at lookup, making animation names case-insensitive.
            animations.put(key.toLowerCase(), new AnimDef(frames, Math.max(1, interval)));
        }
        plugin.getLogger().info("[Animation] Loaded " + animations.size() + " animations.");
    }

    public void start() {
        taskId = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, () -> tick.incrementAndGet(), 1L, 1L)
                .getTaskId();
    }

    public void shutdown() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    // ──────────── Public API ────────────

    /**
     * Resolves all %animation:NAME% tokens in text to the current frame.
     * Unknown animation names are left unchanged.
     */
    public String resolve(String text) {
        // Null and token-free text return at once without running the regex.
        if (text == null || !text.contains("%animation:")) return text;
        Matcher m = PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            AnimDef def = animations.get(name);
            // Frame index is (tick / interval) % frameCount: at tick 250 with interval 40 and 3
            // frames, 250 / 40 = 6 and 6 % 3 = 0, the first frame. Unknown names put back the
            // whole matched token.
            String frame = def == null ? m.group(0) :
                    def.frames.get((int) ((tick.get() / def.interval) % def.frames.size()));
            // quoteReplacement keeps $ and \ inside frame text literal instead of being read as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(frame));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public boolean hasAnimations() { return !animations.isEmpty(); }

    /** Minimum interval among all animations, or Integer.MAX_VALUE if none are loaded. */
    public int getMinInterval() {
        int min = Integer.MAX_VALUE;
        for (AnimDef d : animations.values()) min = Math.min(min, d.interval);
        return min;
    }

    /**
     * Checks only the prefix, not whether the name is loaded or matches the token pattern.
     */
    public static boolean containsAnimation(String text) {
        return text != null && text.contains("%animation:");
    }

    // ──────────── Record ────────────

    private record AnimDef(List<String> frames, int interval) {}
}
