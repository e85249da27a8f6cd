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
        // Bukkit rejects a main class inside the org.bukkit namespace; no such check is made here.
        this.main = rawMain.toString();
        // Bukkit throws InvalidDescriptionException when version is missing; here it becomes an
        // empty string.
        this.version = map.get("version") == null ? "" : map.get("version").toString();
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

    /**
     * Unlike Bukkit, entries keep their spaces, which Bukkit turns into underscores. A single
     * non-list value becomes a one-item list, where Bukkit reports a wrong type.
     */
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
