/*
 * Handles the /misaro admin command and its tab completion. onCommand checks the permission first,
 * then dispatches on the lower-cased first argument to reload configs, refresh the display
 * managers, print status, show connection details, or print help. Everything is read through the
 * plugin instance given at construction, so each sub-command sees the current config and managers
 * when it runs. onTabComplete applies the same permission check and only suggests sub-command
 * names for the first argument.
 */
package dev.misaro.command;

import dev.misaro.MisaroPlugin;

import java.net.InetAddress;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles /misaro and its sub-commands. Every sub-command, including help, needs
 * misaro.admin, and onCommand always returns true so Bukkit never prints the usage line from
 * plugin.yml.
 */
public final class MisaroCommand implements CommandExecutor, TabCompleter {

    private final MisaroPlugin plugin;
    /**
     * Prefix for the first line of a reply; continuation lines leave it off so multi-line output
     * reads as one block.
     */
    private static final String PFX = "§8[§6Misaro§8] §r";

    public MisaroCommand(MisaroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission gate runs before any argument is looked at, so a sender without it gets
        // the same reply for every input, including help.
        if (!sender.hasPermission("misaro.admin")) {
            sender.sendMessage(PFX + "§cNo permission.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes sub-command matching case-insensitive, so RELOAD runs the reload
        // branch.
        switch (args[0].toLowerCase()) {

            case "reload" -> {
                // Wall-clock time taken around fullReload gives the millisecond figure in the
                // reply, covering the whole reload call.
                long start = System.currentTimeMillis();
                plugin.fullReload();
                sender.sendMessage(PFX + "§aReloaded all configs in §f" + (System.currentTimeMillis() - start) + "ms§a.");
            }

            case "refresh" -> {
                // Each manager is null-checked on its own, so a disabled feature is skipped while
                // the others still refresh.
                if (plugin.getTablistManager()  != null) plugin.getTablistManager().refreshAll();
                if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().refreshAll();
                if (plugin.getNameTagManager()  != null) plugin.getNameTagManager().refreshAll();
                sender.sendMessage(PFX + "§aForce-refreshed all players.");
            }

            case "debug" -> {
                sender.sendMessage(PFX + "§e=== Misaro Debug ===");
                sender.sendMessage("§7Version: §f" + plugin.getDescription().getVersion());
                sender.sendMessage("§7LuckPerms: §f" + plugin.hasLuckPerms());
                sender.sendMessage("§7PlaceholderAPI: §f" + plugin.hasPAPI());
                // Reported as running only when the server object exists and the config flag is
                // on; the port is re-read from config with the same fallback the studio branch
                // uses.
                sender.sendMessage("§7Studio API: §f" + (plugin.getStudioServer() != null && plugin.getConfigManager().get("config").getBoolean("studio.enabled", false) ? "§arunning on port " + plugin.getConfigManager().get("config").getInt("studio.port", 25660) : "§cdisabled"));
                sender.sendMessage("§7Online: §f" + plugin.getServer().getOnlinePlayers().size() + "§7/§f" + plugin.getServer().getMaxPlayers());
                if (sender instanceof Player p) {
                    // Without LuckPerms the rank line shows the fixed text default instead of a
                    // lookup.
                    sender.sendMessage("§7Your rank: §f" + (plugin.hasLuckPerms() ? plugin.getLuckPermsHook().getPrimaryGroup(p) : "default"));
                    sender.sendMessage("§7Your ping: §f" + p.getPing() + "ms");
                }
            }

            case "studio" -> {
                FileConfiguration cfg = plugin.getConfigManager().get("config");
                // When disabled, a sample config block is printed and the method returns early,
                // skipping all connection details.
                if (!cfg.getBoolean("studio.enabled", false)) {
                    sender.sendMessage(PFX + "§cStudio is disabled. Enable it in config.yml:");
                    sender.sendMessage("§8  studio:");
                    sender.sendMessage("§8    enabled: §atrue");
                    sender.sendMessage("§8    port: §f25660");
                    sender.sendMessage("§8    token: §fyour-secret-token");
                    return true;
                }
                int port  = cfg.getInt("studio.port", 25660);
                String token = cfg.getString("studio.token", "");

                sender.sendMessage(PFX + "§6✦ Misaro Studio");
                sender.sendMessage("§7Port: §f" + port);
                // Shows at most the first four characters followed by a mask, so abc becomes
                // abc**** and an empty token shows only the mask.
                sender.sendMessage("§7Token: §f" + token.substring(0, Math.min(4, token.length())) + "****");
                sender.sendMessage("§7URL:  §fhttps://studio-app.example");
                sender.sendMessage("");

                // The clickable component and the full connection details go only to players; a
                // console sender stops after the summary lines.
                if (sender instanceof Player p) {
                    Component link = Component.text("  § Click here to open Misaro Studio ", NamedTextColor.GOLD)
                            .decorate(TextDecoration.BOLD)
                            .clickEvent(ClickEvent.openUrl("https://studio-app.example"))
                            .hoverEvent(HoverEvent.showText(Component.text("Open Misaro Studio in your browser", NamedTextColor.GRAY)));
                    p.sendMessage(link);
                    sender.sendMessage("");
                    sender.sendMessage("§7Connect with:");
                    sender.sendMessage("§8  Host:  §f" + getServerHost());
                    sender.sendMessage("§8  Port:  §f" + port);
                    sender.sendMessage("§8  Token: §f" + token);
                }
            }

            case "help" -> sendHelp(sender);

            // Unrecognised first arguments land here and still reach the final return.
            default -> sender.sendMessage(PFX + "§cUnknown sub-command. Use §f/misaro help§c.");
        }

        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(PFX + "§eAvailable commands:");
        sender.sendMessage("§6  /misaro reload  §7— Reload all config files");
        sender.sendMessage("§6  /misaro refresh §7— Force-refresh all players");
        sender.sendMessage("§6  /misaro studio  §7— Show Studio connection info");
        sender.sendMessage("§6  /misaro debug   §7— Show debug & status info");
        sender.sendMessage("§6  /misaro help    §7— Show this help");
    }

    private String getServerHost() {
        try {
            String ip = InetAddress.getLocalHost().getHostAddress();
            if (!ip.startsWith("127.") && !ip.startsWith("10.") && !ip.startsWith("192.168.")) return ip;
            return "your-server-ip";
        } catch (Exception e) { return "your-server-ip"; }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Senders without the permission get no suggestions, matching the gate in onCommand.
        if (!sender.hasPermission("misaro.admin")) return List.of();
        // Only the first argument is completed, by prefix on the lower-cased input, so re offers
        // reload and refresh; later arguments get an empty list.
        if (args.length == 1)
            return List.of("reload", "refresh", "studio", "debug", "help")
                .stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        return List.of();
    }
}
