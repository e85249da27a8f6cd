package net.zenvanor.vortexpacks.core;

import java.lang.reflect.Constructor;
import java.util.logging.Level;

import net.zenvanor.vinject.di.ConfigurationContainer;
import net.zenvanor.vortexpacks.core.command.CommandHandler;
import net.zenvanor.vortexpacks.core.command.annotation.Command;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the plug-in's main class: enable checks the licence, boots the component container, runs
 * {@link #onPluginEnable()}, then registers the {@link Command} classes and starts bStats.
 */
public abstract class VortexPlugin extends JavaPlugin {

    private static VortexPlugin instance;

    private Metrics metrics;

    /** Set before any component is built: field initializers of components read it. */
    protected VortexPlugin() {
        instance = this;
    }

    public static VortexPlugin getInstance() {
        return instance;
    }

    /** Throw IllegalStateException to refuse enabling. */
    protected abstract void verifyLicense() throws IllegalStateException;

    /** Runs before the container reads YAML and builds components. */
    public abstract void onPreComponentLoad();

    public abstract void onPluginLoad();

    /** Runs after every component is built and injected. A thrown exception disables the plug-in. */
    protected abstract void onPluginEnable();

    protected abstract void onPluginDisable();

    /** The bStats id, or null for no metrics. */
    protected abstract @Nullable Integer getBstatsPluginId();

    @Override
    public final void onLoad() {
        onPluginLoad();
    }

    @Override
    public final void onEnable() {
        try {
            verifyLicense();
        } catch (IllegalStateException e) {
            getLogger().severe("License check failed: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        onPreComponentLoad();
        ConfigurationContainer container = ConfigurationContainer.boot(this);
        try {
            onPluginEnable();
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Disabling " + getName() + ": " + e.getMessage(), e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        registerCommands(container);
        Integer id = getBstatsPluginId();
        if (id != null) {
            metrics = new Metrics(this, id);
        }
    }

    @Override
    public final void onDisable() {
        onPluginDisable();
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        ConfigurationContainer.shutdown();
    }

    /** Creates and injects each scanned {@link Command} class and registers it with the server's command map. */
    private void registerCommands(ConfigurationContainer container) {
        for (Class<?> type : container.getScannedClasses()) {
            if (!type.isAnnotationPresent(Command.class)) {
                continue;
            }
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object commandObject = constructor.newInstance();
                container.injectInto(commandObject);
                getServer().getCommandMap().register(getName().toLowerCase(), new CommandHandler(commandObject, this));
            } catch (ReflectiveOperationException e) {
                getLogger().log(Level.SEVERE, "Could not register command class " + type.getName(), e);
            }
        }
    }
}
