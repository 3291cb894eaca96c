package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for Paper's YamlConfiguration (no registry serves the Paper API): parsed by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** Replaces the contents with the parsed text; fails on bad YAML or a top level that is no map. */
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try { root = new Yaml().load(text); }
        catch (YAMLException e) { throw new InvalidConfigurationException(e.getMessage()); }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        values.clear();
        if (root != null) fill((Map<?, ?>) root);
    }

    /** Loads a file; a missing or bad file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
        catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
