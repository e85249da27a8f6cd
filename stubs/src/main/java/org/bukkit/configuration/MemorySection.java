// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): a section backed by an insertion-ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String fullPath;

    /** Root constructor, only for Configuration implementations. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot create a root MemorySection that is not a Configuration");
        }
        this.root = configuration;
        this.parent = null;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.root = parent.getRoot();
        String parentPath = parent.getCurrentPath();
        this.fullPath = parentPath == null || parentPath.isEmpty() ? path : parentPath + "." + path;
    }

    // ---- structure ----

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        collectKeys(result, this, "", deep);
        return result;
    }

    private static void collectKeys(Set<String> out, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                collectKeys(out, child, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        collectValues(result, this, "", deep);
        return result;
    }

    private static void collectValues(Map<String, Object> out, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.remove(prefix + e.getKey());
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) {
                collectValues(out, child, prefix + e.getKey() + ".", true);
            }
        }
    }

    private boolean copyDefaults() {
        return root != null && root.options().copyDefaults();
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isSet(String path) {
        if (root == null) {
            return false;
        }
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) {
            return null;
        }
        if (fullPath.isEmpty()) {
            return defaults;
        }
        return defaults.isConfigurationSection(fullPath) ? defaults.getConfigurationSection(fullPath) : null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null || defaults == this) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    // ---- get / set ----

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection source) {
            section.createSection(key, source.getValues(false));
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        MemorySection section = holder(path, true);
        MemorySection created = new MemorySection(section, lastKey(path));
        section.map.put(lastKey(path), created);
        return created;
    }

    /** The section holding the last key of a dotted path; missing sections are made when create is set, else null. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // Splits on a fixed '.', where Bukkit uses options().pathSeparator().
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection next) {
                section = next;
            } else if (!create) {
                return null;
            } else {
                MemorySection created = new MemorySection(section, key);
                section.map.put(key, created);
                section = created;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(key, m);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        // Parses a numeric string, so "5" gives 5; Bukkit returns the default's number, or 0, for
        // any value that is not a Number.
        return toInt(get(path));
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        // A stored non-boolean value gives false here, where Bukkit falls back to a boolean
        // default.
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // Any Number passes, including BigInteger; Bukkit keeps only strings and primitive
                // wrappers.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection s ? s : null;
        }
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private static int toInt(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
