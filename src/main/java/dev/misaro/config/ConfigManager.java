package dev.misaro.config;

import dev.misaro.MisaroPlugin;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the plugin's YAML files in the data folder. A missing file is written from the default in
 * the jar; an existing one is kept as the user left it.
 */
public final class ConfigManager {

    /** Each name maps to <name>.yml in the plugin data folder. */
    public static final List<String> FILES = List.of(
            "config", "tablist", "scoreboard", "nametag", "announcer", "animations"
    );

    private final MisaroPlugin plugin;
    private final Map<String, FileConfiguration> configs = new ConcurrentHashMap<>();

    public ConfigManager(MisaroPlugin plugin) {
        this.plugin = plugin;
    }

    /** Writes every missing file from the jar, then loads them all. */
    public void loadAll() {
        for (String name : FILES) {
            if (!new File(plugin.getDataFolder(), name + ".yml").exists()) plugin.saveResource(name + ".yml", false);
        }
        reloadAll();
    }

    /** Reads every file again from disk. */
    public void reloadAll() {
        for (String name : FILES)
            configs.put(name, YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name + ".yml")));
    }

    /** The loaded file of that name, e.g. "scoreboard", or null for an unknown name. */
    public FileConfiguration get(String name) { return configs.get(name); }
}
