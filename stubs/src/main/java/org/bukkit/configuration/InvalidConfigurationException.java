package org.bukkit.configuration;

/** Stand-in for Paper's InvalidConfigurationException (no registry serves the Paper API). */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
}
