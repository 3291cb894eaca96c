package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Paper's ConfigurationSection (no registry serves the Paper API): values by dotted
 * path, keys in file order, nested maps held as sections of their own.
 */
public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** Copies a parsed YAML map in, turning nested maps into sections. */
    protected void fill(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection section = new ConfigurationSection();
                section.fill(nested);
                value = section;
            }
            values.put(String.valueOf(e.getKey()), value);
        }
    }

    /** The keys of this section; deep also lists the dotted paths below them. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection section)
                for (String sub : section.getKeys(true)) keys.add(e.getKey() + "." + sub);
        }
        return keys;
    }

    /** The value at a dotted path: a section for a map, a List for a list, null when absent. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection || value instanceof List ? def : value.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** The list at path with its scalar items as text; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items)
            for (Object item : items) if (item != null && !(item instanceof Map || item instanceof List)) list.add(item.toString());
        return list;
    }
}
