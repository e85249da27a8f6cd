// Stand-in host: the class loader of one plug-in (its jar or classes directory, parent first).
package standin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * It knows its plug-in, which JavaPlugin.getPlugin/getProvidingPlugin look up.
 */
public final class PluginClassLoader extends URLClassLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final File file;
    private volatile JavaPlugin plugin;

    PluginClassLoader(File file, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.file = file.getAbsoluteFile();
        LOADERS.add(this);
    }

    public File getFile() {
        return file;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Called once by the JavaPlugin constructor. */
    public void setPlugin(JavaPlugin plugin) {
        if (this.plugin != null && this.plugin != plugin) {
            throw new IllegalStateException("Plugin already initialized!");
        }
        this.plugin = plugin;
    }

    @Override
    public void close() throws IOException {
        LOADERS.remove(this);
        super.close();
    }

    /**
     * The plug-in that provides the class: through its class loader, or else (classes on the test class path
     * are loaded by the parent) through the jar or directory the class was read from.
     */
    public static JavaPlugin findProvidingPlugin(Class<?> clazz) {
        PluginClassLoader owner = null;
        if (clazz.getClassLoader() instanceof PluginClassLoader loader) {
            owner = loader;
        } else {
            File source = sourceOf(clazz);
            if (source != null) {
                for (PluginClassLoader loader : LOADERS) {
                    if (sameFile(loader.file, source)) {
                        owner = loader;
                    }
                }
            }
        }
        if (owner == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in class loader");
        }
        JavaPlugin result = owner.plugin;
        if (result == null) {
            throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
        }
        return result;
    }

    private static File sourceOf(Class<?> clazz) {
        try {
            CodeSource source = clazz.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            return new File(source.getLocation().toURI());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }
}
