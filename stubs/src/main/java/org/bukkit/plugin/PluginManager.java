package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Stand-in for Paper's PluginManager (no registry serves the Paper API): plug-ins by name, and the
 * @EventHandler methods of registered listeners, called in EventPriority order.
 */
public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(EventPriority priority, Class<?> type, Listener listener, Method method) {}

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<Plugin> getPlugins() { return List.copyOf(plugins.values()); }
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1) continue;
            // Anonymous listener classes are not public, so their methods are opened first.
            m.setAccessible(true);
            handlers.add(new Handler(annotation.priority(), m.getParameterTypes()[0], listener, m));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Hands the event to every handler that takes its type; a failing handler is logged. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.type.isInstance(event)) continue;
            try { h.method.invoke(h.listener, event); }
            catch (IllegalAccessException | InvocationTargetException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.listener.getClass().getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
    }
}
