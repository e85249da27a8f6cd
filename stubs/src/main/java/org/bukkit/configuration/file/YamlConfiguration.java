// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;
import standin.StandInLogging;

/**
 * Block style, key order kept; loadConfiguration never throws.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        // Indent 2 and unlimited width are fixed here, while Bukkit reads indent and width from
        // options().
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = toPlainMap(this);
        String dump = plain.isEmpty() ? "" : yaml().dump(plain);
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return dump;
        }
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        out.append('\n').append(dump);
        return out.toString();
    }

    private static Map<String, Object> toPlainMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), toPlain(e.getValue()));
        }
        return out;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toPlainMap(section);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.put(e.getKey(), toPlain(e.getValue()));
            }
            return out;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : collection) {
                out.add(toPlain(o));
            }
            return out;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof byte[] || value instanceof java.util.Date) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum<?>) {
            return value instanceof Enum<?> en ? en.name() : value.toString();
        }
        // Any other value, including a ConfigurationSerializable, is written as its toString()
        // text, whereas Bukkit writes serializable objects as maps with a type key.
        return value.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // Comments in the text, header included, are dropped and not read back into options(),
            // unlike Bukkit, which parses them by default.
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                createSection(key, m);
            } else {
                set(key, e.getValue());
            }
        }
    }

    /** Never throws: a missing or unreadable file gives an empty (or partly filled) configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // absent file: empty configuration
        } catch (Exception e) {
            StandInLogging.logger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            StandInLogging.logger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
