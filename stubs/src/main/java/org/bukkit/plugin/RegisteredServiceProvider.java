package org.bukkit.plugin;

/** Stand-in for Paper's RegisteredServiceProvider (no registry serves the Paper API). */
public class RegisteredServiceProvider<T> {

    private final T provider;

    public RegisteredServiceProvider(T provider) { this.provider = provider; }

    public T getProvider() { return provider; }
}
