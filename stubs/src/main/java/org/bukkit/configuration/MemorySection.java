package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server API type of this name, not the real one: a section held in memory, paths split by '.'.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collect(result, "", deep);
        return result;
    }

    private void collect(Map<String, Object> result, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            result.put(prefix + key, value);
            if (deep && value instanceof MemorySection section) section.collect(result, prefix + key + ".", true);
        });
    }

    @Override
    public boolean contains(String path) {
        // Same test as isSet here, and neither sees addDefault values, while Bukkit's contains
        // counts defaults and its isSet skips them unless defaults are copied.
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // A null fallback means values given through addDefault are never returned, unlike Bukkit,
        // whose get falls back to the default for the path.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // The path separator is fixed at '.', where Bukkit takes it from the root's options.
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = createSection(key);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            Object parent = get(path.substring(0, dot));
            ConfigurationSection section = parent instanceof ConfigurationSection s ? s : createSection(path.substring(0, dot));
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection();
        map.put(path, section);
        return section;
    }

    /** Fills this section from a loaded map, nested maps becoming sections. */
    protected void load(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) ((MemorySection) createSection(String.valueOf(key))).load(child);
            else map.put(String.valueOf(key), value);
        });
    }

    /** This section as plain maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return result;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public int getInt(String path) {
        // Gives zero even when a default was added, where Bukkit would use that default; the other
        // typed getters here act alike.
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path, List.of());
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character)
                result.add(String.valueOf(value));
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object value : getList(path, List.of())) {
            if (value instanceof Map<?, ?> values) result.add(values);
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
