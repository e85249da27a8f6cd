// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginClassLoader;
import standin.PluginManagerImpl;
import standin.StandInLogging;

/**
 * The stand-in loader (standin.PluginManagerImpl) hands server, description, file and data folder over before the
 * constructor runs.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private FileConfiguration newConfig;
    private boolean enabled;

    public JavaPlugin() {
        PluginManagerImpl.PendingInit init = PluginManagerImpl.takePendingInit();
        if (init == null) {
            throw new IllegalStateException("JavaPlugin " + getClass().getName()
                    + " must be created by the stand-in loader (StandInServer.loadPlugin)");
        }
        this.server = init.server();
        this.description = init.description();
        this.file = init.file();
        this.dataFolder = init.dataFolder();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = StandInLogging.logger(description.getName());
        init.loader().setPlugin(this);
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plug-in's jar, or its classes directory. Public here (protected in Bukkit) so the DI runtime can scan it. */
    public final File getFile() {
        return file;
    }

    protected final ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the plugin manager; runs onEnable or onDisable when the state changes. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Reads from the plug-in's own jar or classes directory; null when absent. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            if (file.isDirectory()) {
                File f = new File(file, filename);
                return f.isFile() ? new FileInputStream(f) : null;
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry(filename);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    // Reads the whole entry into memory and closes the jar, where Bukkit streams
                    // straight from the jar through a URL connection.
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    in.transferTo(out);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** The loaded plug-in whose main class is (or extends) clazz. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = getProvidingPlugin(clazz);
        if (!clazz.isInstance(plugin)) {
            // Bukkit makes no such check: there clazz.cast on a class other than the main class
            // throws ClassCastException, not IllegalArgumentException.
            throw new IllegalArgumentException(clazz + " is not the main class of " + plugin.getName());
        }
        return clazz.cast(plugin);
    }

    /** The plug-in whose loader (or jar/classes directory) provides clazz; IllegalArgumentException if none. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        return PluginClassLoader.findProvidingPlugin(clazz);
    }
}
