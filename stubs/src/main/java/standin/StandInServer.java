/*
 * Hosts one plug-in in a single process, with players, worlds and scoreboards kept in memory. A
 * reader thread queues each console line onto the scheduler, and the tick loop's thread then runs
 * it.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Stand-in for the Paper server, which no registry serves. It does the host's part and no more:
 * loads a plug-in jar, ticks 20 times a second on one main thread and runs console lines there.
 * Its actions are public, so tests drive the same server from code and advance ticks by hand.
 */
public final class StandInServer implements Server {

    static { System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n"); }

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final String LINES = "join NAME | quit NAME | world NAME WORLD | perm NAME NODE | as NAME LINE"
            + " | tab NAME LINE | show NAME | lp ... | stop | a plug-in command";

    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private LuckPermsStandIn luckPerms;
    private volatile boolean running = true;
    private volatile double tps = 20.0;

    /** The console: holds every permission and prints replies without colour codes. */
    public final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println(plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    /** A server whose plug-ins keep their data under root/plugins. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // ──── Server ────
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in 1.0.0"; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    /**
     * Fixed at 20 here, whereas Paper takes the limit from its server settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    /**
     * Paper reports averages over 1, 5 and 15 minutes. Here all three values are the rate of the
     * last 20 ticks, as measured by run.
     */
    @Override public double[] getTPS() { return new double[]{tps, tps, tps}; }

    @Override public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name; fails when there is none. */
    public Player player(String name) {
        return online.stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player online named " + name));
    }

    // ──── Host actions ────

    /** Installs the stand-in plug-in "LuckPerms" or "PlaceholderAPI"; call before load. */
    public void install(String name) {
        switch (name) {
            case "LuckPerms" -> {
                luckPerms = new LuckPermsStandIn();
                pluginManager.addPlugin(luckPerms);
                pluginManager.registerEvents(luckPerms, luckPerms);
                servicesManager.register(LuckPerms.class, luckPerms.api());
            }
            case "PlaceholderAPI" -> pluginManager.addPlugin(() -> "PlaceholderAPI");
            default -> throw new IllegalArgumentException("No stand-in plug-in named " + name);
        }
    }

    /** Loads a plug-in from a jar (or a classes folder) by its plugin.yml and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(
                yml.getString("name", ""), yml.getString("version", ""), yml.getString("main", ""));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        plugin.init(this, description, new File(root, "plugins/" + description.getName()),
                commands == null ? Set.of() : commands.getKeys(false));
        pluginManager.addPlugin(plugin);
        // Paper calls onLoad before onEnable, but here only onEnable runs, right after the plug-in
        // is added.
        plugin.onEnable();
        return plugin;
    }

    /** Runs the given number of ticks at once. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** A player joins in world "world". */
    public Player join(String name) {
        // A player always joins world "world" here, where Paper puts a returning player back where
        // they logged out.
        Player player = new Player(this, name, worlds.computeIfAbsent("world", World::new));
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The quit event fires while the player is still online; then the player goes offline. */
    public void quit(String name) {
        Player player = player(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.setOnline(false);
    }

    public void changeWorld(String name, String world) {
        Player player = player(name);
        player.setWorld(worlds.computeIfAbsent(world, World::new));
        pluginManager.callEvent(new PlayerChangedWorldEvent(player));
    }

    /** Runs a command line, as typed after "/"; false when no plug-in handles its command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        // The executor is called directly. Unlike Bukkit's PluginCommand, no plugin.yml permission
        // is checked, and a false result prints no usage message.
        if (command == null || command.getExecutor() == null) return false;
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The plug-in's completions for a partly typed line; a trailing space starts a new word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // Bukkit falls back to online player names when there is no completer or it returns null,
        // and it offers command labels for a lone word. Here both cases give an empty list.
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (Plugin p : pluginManager.getPlugins())
            if (p instanceof JavaPlugin plugin && plugin.getCommand(label) != null) return plugin.getCommand(label);
        return null;
    }

    /** What the player sees now; chat lines are those received since the last show. */
    public String show(String name) {
        Player p = player(name);
        StringBuilder out = new StringBuilder("== " + name + " ==\n");
        for (String line : p.getChat()) out.append("chat: ").append(plain(line)).append('\n');
        p.getChat().clear();
        out.append("actionbar: ").append(mm(p.getActionBar())).append('\n');
        for (BossBar bar : p.getBossBars())
            out.append("bossbar: ").append(mm(bar.name())).append(" (").append(bar.color()).append(", ").append(bar.overlay()).append(")\n");
        out.append("header: ").append(mm(p.getPlayerListHeader())).append('\n');
        out.append("footer: ").append(mm(p.getPlayerListFooter())).append('\n');
        Scoreboard board = p.getScoreboard();
        Objective sidebar = board.getObjective(DisplaySlot.SIDEBAR);
        Set<String> lineEntries = Set.of();
        if (sidebar != null) {
            out.append("sidebar: ").append(mm(sidebar.displayName())).append('\n');
            List<Score> scores = sidebar.getScores().stream().sorted(Comparator.comparingInt(Score::getScore).reversed()).toList();
            for (Score s : scores) {
                Team team = board.getEntryTeam(s.getEntry());
                out.append("  | ").append(team == null ? s.getEntry() : mm(team.prefix()) + s.getEntry() + mm(team.suffix())).append('\n');
            }
            lineEntries = scores.stream().map(Score::getEntry).collect(Collectors.toSet());
        }
        for (Team t : board.getTeams()) {
            if (t.getEntries().stream().anyMatch(lineEntries::contains)) continue;
            out.append("team ").append(t.getName()).append(": prefix=").append(mm(t.prefix()))
                    .append(" suffix=").append(mm(t.suffix())).append(" color=").append(t.color())
                    .append(" collision=").append(t.getOption(Team.Option.COLLISION_RULE))
                    .append(" visibility=").append(t.getOption(Team.Option.NAME_TAG_VISIBILITY))
                    .append(" entries=").append(t.getEntries()).append('\n');
        }
        return out.toString();
    }

    /** Disables every plug-in, the last loaded first, and ends the tick loop. */
    public void stop() {
        if (!running) return;
        List<Plugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).onDisable();
        running = false;
    }

    /** Runs one console line and returns what it prints. */
    public String runLine(String line) {
        String[] w = line.trim().split(" +", 3);
        try {
            switch (w[0]) {
                case "" -> {}
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "world" -> changeWorld(w[1], w[2]);
                case "perm" -> player(w[1]).addPermission(w[2]);
                case "as" -> { if (!dispatch(player(w[1]), w[2])) return "Unknown command: " + w[2]; }
                case "tab" -> { return String.join(", ", complete(player(w[1]), line.stripLeading().split(" +", 3)[2])); }
                case "show" -> { return show(w[1]); }
                case "stop" -> stop();
                case "lp" -> {
                    if (luckPerms == null) return "LuckPerms is not installed.";
                    return luckPerms.command(line.trim().split(" +"));
                }
                default -> { if (!dispatch(console, line)) return "Unknown command. Lines: " + LINES; }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "Missing a word. Lines: " + LINES;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return "";
    }

    /** Ticks every 50 ms until stop, measuring the rate over each 20 ticks. */
    public void run() {
        long next = System.nanoTime(), since = next;
        int count = 0;
        while (running) {
            scheduler.tick();
            if (++count == 20) {
                long now = System.nanoTime();
                tps = 20e9 / (now - since);
                since = now;
                count = 0;
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    private static String mm(Component c) { return MM.serialize(c); }
    private static String plain(String legacy) { return legacy.replaceAll("§.", ""); }

    /** java -jar misaro-stubs-1.0.0-server.jar PLUGIN.jar [LuckPerms] [PlaceholderAPI], in the run folder. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar misaro-stubs-1.0.0-server.jar PLUGIN.jar [LuckPerms] [PlaceholderAPI]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        for (int i = 1; i < args.length; i++) server.install(args[i]);
        server.load(new File(args[0]));
        Logger.getLogger("Server").info("Done. Lines: " + LINES);
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line;
                    server.scheduler.runTask(null, () -> {
                        String out = server.runLine(l);
                        if (!out.isEmpty()) System.out.println(out.stripTrailing());
                    });
                }
            } catch (Exception ignored) {}
            // End of input stops the server, as "stop" does.
            server.scheduler.runTask(null, server::stop);
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.run();
        // Plug-ins may leave worker threads behind; the host ends them all.
        System.exit(0);
    }
}
