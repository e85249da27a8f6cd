// Stand-in host: the class loader of one plug-in (its jar or classes directory, parent first).
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

// It knows its plug-in, which JavaPlugin.getPlugin/getProvidingPlugin look up.
public final class PluginClassLoader extends URLClassLoader {
    private JavaPlugin plugin;

    PluginClassLoader(File file, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
    }

    /** Called by the JavaPlugin constructor. */
    public void setPlugin(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** The plug-in whose jar or classes folder holds the class (tests load it through the parent loader). */
    public static JavaPlugin findProvidingPlugin(Class<?> clazz) {
        String resource = clazz.getName().replace('.', '/') + ".class";
        for (PluginClassLoader loader : ((StandInServer) Bukkit.getServer()).getPluginManager().loaders) {
            if (loader.findResource(resource) != null) {
                return loader.plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }
}
