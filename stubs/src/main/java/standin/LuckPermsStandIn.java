/*
 * Keeps groups, weights and joined users in maps and answers LuckPerms API calls through
 * reflective proxies. After each console change it fires a recalculate or mutate event to its
 * subscribers.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeMutateEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the LuckPerms plug-in, which no registry serves. Through the real API interfaces
 * (proxies) it answers only the calls that Misaro makes: groups with an optional weight, each
 * joined player's parent groups and permission nodes, and the two events Misaro subscribes to.
 */
public final class LuckPermsStandIn implements Plugin, Listener {

    private static final String USAGE = "Usage: lp group GROUP weight N | lp user NAME parent GROUP | lp user NAME permission NODE";

    private record UserData(String name, UUID uuid, Set<String> parents, Set<String> nodes) {}

    private final Map<String, OptionalInt> groups = new ConcurrentHashMap<>(Map.of("default", OptionalInt.empty()));
    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscriptions = new CopyOnWriteArrayList<>();

    private final LuckPerms api = proxy(LuckPerms.class, Map.of(
            "getEventBus", a -> proxy(EventBus.class, Map.of("subscribe", this::subscribe)),
            "getUserManager", a -> proxy(UserManager.class, Map.of("getUser", b -> user(users.get((UUID) b[0])))),
            "getGroupManager", a -> proxy(GroupManager.class, Map.of(
                    "getGroup", b -> group(((String) b[0]).toLowerCase()),
                    "getLoadedGroups", b -> groups.keySet().stream().map(this::group).collect(Collectors.toSet())))));

    @Override public String getName() { return "LuckPerms"; }

    public LuckPerms api() { return api; }

    /** A player's user exists from the moment the player joins. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        users.computeIfAbsent(e.getPlayer().getUniqueId(), id -> new UserData(
                e.getPlayer().getName(), id, new CopyOnWriteArraySet<>(), ConcurrentHashMap.newKeySet()));
    }

    /** Runs a console line, its words starting with "lp", and says what it did. */
    public String command(String[] w) {
        // The syntax differs from LuckPerms, whose commands read lp group GROUP setweight N, lp
        // user NAME parent add GROUP and lp user NAME permission set NODE.
        if (w.length == 5 && w[1].equals("group") && w[3].equals("weight")) {
            groups.put(w[2].toLowerCase(), OptionalInt.of(Integer.parseInt(w[4])));
            fire(NodeMutateEvent.class, Map.of("isUser", a -> false));
            return "Group " + w[2].toLowerCase() + " now has weight " + w[4] + ".";
        }
        if (w.length != 5 || !w[1].equals("user")) return USAGE;
        UserData user = users.values().stream().filter(u -> u.name.equalsIgnoreCase(w[2])).findFirst().orElse(null);
        if (user == null) return "No user named " + w[2] + ": that player has not joined.";
        switch (w[3]) {
            case "parent" -> {
                groups.putIfAbsent(w[4].toLowerCase(), OptionalInt.empty());
                user.parents.add(w[4].toLowerCase());
            }
            case "permission" -> user.nodes.add(w[4]);
            default -> { return USAGE; }
        }
        fire(UserDataRecalculateEvent.class, Map.of("getUser", a -> user(user)));
        return "User " + user.name + " now has " + w[3] + " " + w[4] + ".";
    }

    // ──── API answers ────

    @SuppressWarnings("unchecked")
    private Object subscribe(Object[] a) {
        // subscribe([plugin,] eventClass, handler)
        subscriptions.add(Map.entry((Class<?>) a[a.length - 2], (Consumer<Object>) a[a.length - 1]));
        // The real EventBus.subscribe returns an EventSubscription handle, but here it gives null,
        // so a caller cannot close its subscription.
        return null;
    }

    private void fire(Class<?> type, Map<String, Function<Object[], Object>> answers) {
        Object event = proxy(type, answers);
        for (Map.Entry<Class<?>, Consumer<Object>> s : subscriptions) if (s.getKey().isInstance(event)) s.getValue().accept(event);
    }

    private Group group(String name) {
        if (!groups.containsKey(name)) return null;
        return proxy(Group.class, Map.of("getName", a -> name, "getWeight", a -> groups.get(name)));
    }

    /** The primary group is the parent with the highest weight, "default" when there is none. */
    private String primaryGroup(UserData user) {
        return user.parents.stream()
                .max(Comparator.comparingInt(g -> groups.getOrDefault(g, OptionalInt.empty()).orElse(0)))
                .orElse("default");
    }

    private User user(UserData user) {
        if (user == null) return null;
        // Only a node granted directly to the user yields TRUE. Unlike LuckPerms, nothing is
        // inherited from parent groups and nothing yields FALSE.
        CachedPermissionData permissions = proxy(CachedPermissionData.class, Map.of("checkPermission",
                a -> user.nodes.contains((String) a[0]) ? Tristate.TRUE : Tristate.UNDEFINED));
        return proxy(User.class, Map.of(
                "getUniqueId", a -> user.uuid,
                "getPrimaryGroup", a -> primaryGroup(user),
                "getNodes", a -> user.parents.stream()
                        .map(g -> proxy(InheritanceNode.class, Map.of("getGroupName", b -> g))).toList(),
                "getCachedData", a -> proxy(CachedDataManager.class, Map.of("getPermissionData", b -> permissions))));
    }

    /** An implementation of type that answers the named methods, plus equals, hashCode and toString. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            return switch (method.getName()) {
                case "equals" -> self == a[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName() + "(stand-in)";
                default -> {
                    Function<Object[], Object> answer = answers.get(method.getName());
                    // Any method without an answer throws here, whereas the LuckPerms API
                    // implements every method of these interfaces.
                    if (answer == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
                    yield answer.apply(a);
                }
            };
        });
    }
}
