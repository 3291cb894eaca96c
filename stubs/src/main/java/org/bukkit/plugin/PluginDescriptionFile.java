package org.bukkit.plugin;

/** Stand-in for Paper's PluginDescriptionFile (no registry serves the Paper API): what plugin.yml says. */
public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
