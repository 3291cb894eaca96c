package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Paper's FileConfiguration (no registry serves the Paper API): the root section of a file. */
public abstract class FileConfiguration extends ConfigurationSection {}
