package net.zenvanor.vortexpacks.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.zenvanor.vinject.di.ConfigurationContainer;
import net.zenvanor.vortexpacks.core.command.CommandHandler;
import net.zenvanor.vortexpacks.core.command.ParameterResolver;
import net.zenvanor.vortexpacks.core.command.annotation.Command;
import net.zenvanor.vortexpacks.core.command.annotation.Resolver;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the plug-in's main class. The server's lifecycle methods are final here: enable checks
 * the licence, boots the component container, runs {@link #onPluginEnable()}, then registers the
 * {@link Command} classes and starts bStats.
 */
public abstract class VortexPlugin extends JavaPlugin {

    private static VortexPlugin instance;

    private Metrics metrics;

    /**
     * The instance is set here, before any component is built, so field initializers of components
     * can read it.
     */
    protected VortexPlugin() {
        instance = this;
    }

    public static VortexPlugin getInstance() {
        return instance;
    }

    /**
     * Throw IllegalStateException to refuse enabling.
     */
    protected abstract void verifyLicense() throws IllegalStateException;

    /**
     * Runs before the container reads YAML and builds components.
     */
    public abstract void onPreComponentLoad();

    public abstract void onPluginLoad();

    /**
     * Runs after every component is built and injected. A thrown exception disables the plug-in.
     */
    protected abstract void onPluginEnable();

    protected abstract void onPluginDisable();

    /**
     * The bStats id, or null for no metrics.
     */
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

        ConfigurationContainer container;
        try {
            container = ConfigurationContainer.boot(this);
        } catch (RuntimeException | LinkageError e) {
            getLogger().log(Level.SEVERE, "Could not start the component container: " + e.getMessage(), e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            onPluginEnable();
        } catch (Exception | LinkageError e) {
            getLogger().log(Level.SEVERE, "Disabling " + getName() + ": " + e.getMessage(), e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        registerCommands(container);
        startMetrics();
    }

    @Override
    public final void onDisable() {
        try {
            onPluginDisable();
        } catch (Exception | LinkageError e) {
            getLogger().log(Level.SEVERE, "Error while disabling " + getName() + ": " + e.getMessage(), e);
        } finally {
            if (metrics != null) {
                try {
                    metrics.shutdown();
                } catch (RuntimeException | LinkageError ignored) {
                    // metrics are optional
                }
                metrics = null;
            }
            ConfigurationContainer.shutdown();
        }
    }

    /**
     * Creates each scanned {@link Command} class with its no-arg constructor, injects it, and
     * registers it with the server's command map under the plug-in's name as fallback prefix.
     */
    private void registerCommands(ConfigurationContainer container) {
        List<Class<?>> scanned = container.getScannedClasses();
        if (scanned == null) {
            return;
        }
        List<ParameterResolver<?>> resolvers = createResolvers(container, scanned);
        for (Class<?> type : scanned) {
            if (!type.isAnnotationPresent(Command.class) || !isInstantiable(type)) {
                continue;
            }
            try {
                Object commandObject = newInstance(type);
                container.injectInto(commandObject);
                CommandHandler handler = new CommandHandler(commandObject, this, resolvers);
                getServer().getCommandMap().register(getName().toLowerCase(), handler);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                getLogger().log(Level.SEVERE, "Could not register command class " + type.getName(), e);
            }
        }
    }

    /**
     * The {@link Resolver} classes that implement ParameterResolver: the container's instance if it
     * has one, otherwise a new injected one.
     */
    private List<ParameterResolver<?>> createResolvers(ConfigurationContainer container, List<Class<?>> scanned) {
        List<ParameterResolver<?>> resolvers = new ArrayList<>();
        for (Class<?> type : scanned) {
            if (!type.isAnnotationPresent(Resolver.class) || !ParameterResolver.class.isAssignableFrom(type)
                    || !isInstantiable(type)) {
                continue;
            }
            try {
                Object resolver = container.get(type);
                if (resolver == null) {
                    resolver = newInstance(type);
                    container.injectInto(resolver);
                }
                resolvers.add((ParameterResolver<?>) resolver);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                getLogger().log(Level.SEVERE, "Could not create parameter resolver " + type.getName(), e);
            }
        }
        return resolvers;
    }

    private static boolean isInstantiable(Class<?> type) {
        return !type.isInterface() && !type.isAnnotation() && !Modifier.isAbstract(type.getModifiers());
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private void startMetrics() {
        Integer id = getBstatsPluginId();
        if (id == null) {
            return;
        }
        try {
            metrics = new Metrics(this, id);
        } catch (RuntimeException | LinkageError e) {
            getLogger().log(Level.FINE, "bStats not started", e);
        }
    }
}
