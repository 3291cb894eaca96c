/*
 * Wraps the LuckPerms service for rank and permission lookups and keeps the displays in step with
 * rank changes. The constructor fetches the service and subscribes to two LuckPerms events; both
 * clear cache entries and schedule a refresh of the nametag, scoreboard and tablist managers on
 * the main server thread. getPrimaryGroup and getRankWeight share rankCache, filling a missing
 * entry through buildCache, while getInheritedGroups and hasPermission query LuckPerms on each
 * call.
 */
package dev.misaro.hook;

import dev.misaro.MisaroPlugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeMutateEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * LuckPerms integration.
 *
 * Registers on the EventBus for:
 *  - UserDataRecalculateEvent  → per-player cache invalidation + display refresh
 *  - NodeMutateEvent           → global cache flush (non-user node change)
 */
public final class LuckPermsHook {

    private final MisaroPlugin plugin;
    private final LuckPerms api;

    // Per-player rank cache: uuid → {group, weight}
    private final ConcurrentHashMap<UUID, CachedRank> rankCache = new ConcurrentHashMap<>();

    public LuckPermsHook(MisaroPlugin plugin) {
        this.plugin = plugin;

        RegisteredServiceProvider<LuckPerms> provider =
                Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        // Construction fails outright when no LuckPerms service is registered, so an instance
        // exists only when the service was found.
        if (provider == null) throw new IllegalStateException("LuckPerms service not found");
        this.api = provider.getProvider();

        registerEvents();
    }

    private void registerEvents() {
        EventBus bus = api.getEventBus();

        // User data recalculated → refresh their nametag, scoreboard and tab
        bus.subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            UUID uuid = event.getUser().getUniqueId();
            // Removing the entry before scheduling means the group logged below is rebuilt from
            // the new data, and that lookup refills the cache.
            rankCache.remove(uuid);

            // Re-apply on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player is looked up inside the task because they may leave between the event
                // and the task running; offline players are skipped.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    plugin.getLogger().info("[LuckPerms] Rank changed for " + player.getName() + " → " + getPrimaryGroup(player));
                    if (plugin.getNameTagManager()!=null)  plugin.getNameTagManager().refreshPlayer(player);
                    if (plugin.getScoreboardManager()!=null) plugin.getScoreboardManager().refreshPlayer(player);
                    if (plugin.getTablistManager()!=null) plugin.getTablistManager().refreshPlayer(player);
                }
            });
        });

        // Non-user node changed → full flush (affects all players)
        bus.subscribe(plugin, NodeMutateEvent.class, event -> {
            // User node changes are left to UserDataRecalculateEvent; any other node change may
            // affect every player's rank, so the whole cache is cleared.
            if (!event.isUser()) {
                rankCache.clear();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (plugin.getNameTagManager()!=null)  plugin.getNameTagManager().refreshAll();
                    if (plugin.getScoreboardManager()!=null) plugin.getScoreboardManager().refreshAll();
                    if (plugin.getTablistManager()!=null) plugin.getTablistManager().refreshAll();
                });
            }
        });
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /** Returns the player's primary group name (lowercased), or {@code default}. */
    public String getPrimaryGroup(Player player) {
        // Both getters share one cache entry, so the first call to either builds and stores the
        // group and weight together.
        return rankCache.computeIfAbsent(player.getUniqueId(), uuid -> buildCache(player)).group;
    }

    /** Returns the weight of the player's primary group, or 0 if it has none. */
    public int getRankWeight(Player player) {
        return rankCache.computeIfAbsent(player.getUniqueId(), uuid -> buildCache(player)).weight;
    }

    /** Returns the player's directly assigned groups plus the primary group, lowercased. */
    public Set<String> getInheritedGroups(Player player) {
        User user = api.getUserManager().getUser(player.getUniqueId());
        // When LuckPerms has no loaded user, the result is just default.
        if (user == null) return Set.of("default");
        Set<String> groups = new LinkedHashSet<>();
        user.getNodes(NodeType.INHERITANCE).stream()
                .map(InheritanceNode::getGroupName)
                .map(String::toLowerCase)
                .forEach(groups::add);
        // The primary group is added last and dropped if already present, so nodes vip and admin
        // with primary vip give vip, admin.
        groups.add(getPrimaryGroup(player));
        return Collections.unmodifiableSet(groups);
    }

    /** Returns true if the player has the given permission according to LuckPerms. */
    public boolean hasPermission(Player player, String permission) {
        User user = api.getUserManager().getUser(player.getUniqueId());
        if (user == null) return player.hasPermission(permission);
        return user.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
    }

    public void invalidate(UUID uuid) { rankCache.remove(uuid); }
    public LuckPerms getApi() { return api; }

    // ── Internal ───────────────────────────────────────────────────────────

    private CachedRank buildCache(Player player) {
        User user = api.getUserManager().getUser(player.getUniqueId());
        // This fallback is cached as well, so default sticks until an event or invalidate removes
        // the entry.
        if (user == null) return new CachedRank("default", 0);

        String group = user.getPrimaryGroup();
        if (group == null) group = "default";
        group = group.toLowerCase();

        int weight = 0;
        Group lpGroup = api.getGroupManager().getGroup(group);
        if (lpGroup != null) {
            // A group that is unknown or has no weight set yields 0.
            weight = lpGroup.getWeight().orElse(0);
        }
        return new CachedRank(group, weight);
    }

    private record CachedRank(String group, int weight) {}
}
