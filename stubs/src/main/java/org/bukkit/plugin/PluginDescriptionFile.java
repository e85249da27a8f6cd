// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a mapping");
        }
        Object rawName = map.get("name");
        Object rawMain = map.get("main");
        if (rawName == null) {
            throw new InvalidDescriptionException("name is not defined");
        }
        if (rawMain == null) {
            throw new InvalidDescriptionException("main is not defined");
        }
        this.name = rawName.toString().replace(' ', '_');
        this.main = rawMain.toString();
        this.version = map.get("version") == null ? "" : map.get("version").toString();
        this.description = map.get("description") == null ? null : map.get("description").toString();
        this.apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(map.get("author").toString());
        }
        authorList.addAll(stringList(map.get("authors")));
        this.authors = List.copyOf(authorList);
        this.depend = stringList(map.get("depend"));
        this.softDepend = stringList(map.get("softdepend"));
        this.loadBefore = stringList(map.get("loadbefore"));
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name.replace(' ', '_');
        this.version = version;
        this.main = mainClass;
        this.description = null;
        this.apiVersion = null;
        this.authors = List.of();
        this.depend = List.of();
        this.softDepend = List.of();
        this.loadBefore = List.of();
    }

    private static List<String> stringList(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object o : list) {
                out.add(String.valueOf(o));
            }
            return List.copyOf(out);
        }
        return List.of(value.toString());
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
