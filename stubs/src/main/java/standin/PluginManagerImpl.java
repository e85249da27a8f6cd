// Stand-in host: the plugin manager (org.bukkit.plugin.PluginManager implementation).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

// Loads plug-ins from plugin.yml, enables and disables them, registers @EventHandler methods and dispatches events.
public final class PluginManagerImpl implements PluginManager {

    /** What the loader hands to the JavaPlugin constructor. */
    public record PendingInit(StandInServer server, PluginDescriptionFile description, File file, File dataFolder,
                              PluginClassLoader loader) {
    }

    private static final ThreadLocal<PendingInit> PENDING = new ThreadLocal<>();

    /** Read once by the JavaPlugin constructor; null when the plug-in is not being created by the loader. */
    public static PendingInit takePendingInit() {
        PendingInit init = PENDING.get();
        PENDING.remove();
        return init;
    }

    private final StandInServer server;
    private final Logger logger;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    PluginManagerImpl(StandInServer server) {
        this.server = server;
        this.logger = server.getLogger();
    }

    // ---- loading ----

    /** Creates the main class in its own loader and calls onLoad. */
    JavaPlugin loadPlugin(File file) {
        file = file.getAbsoluteFile();
        PluginDescriptionFile description;
        JavaPlugin plugin;
        try {
            PluginClassLoader loader = new PluginClassLoader(file, PluginManagerImpl.class.getClassLoader());
            loaders.add(loader);
            // A jar without plugin.yml makes findResource return null and this line throw
            // NullPointerException, not the InvalidDescriptionException that Bukkit's loader
            // raises.
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new PluginDescriptionFile(in);
            }
            File dataFolder = new File(server.getPluginsFolder(), description.getName());
            PENDING.set(new PendingInit(server, description, file, dataFolder, loader));
            // Dependencies named in the description are not checked, whereas Bukkit refuses to
            // load a plug-in whose hard dependencies are missing.
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | IOException | InvalidDescriptionException e) {
            throw new IllegalStateException("Could not load the plug-in in " + file, e);
        } finally {
            PENDING.remove();
        }
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    // ---- enable / disable ----

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() && !setEnabled(plugin, true)) {
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            setEnabled(plugin, false);
            // Tasks, event handlers and packet listeners are removed; Bukkit's manager also
            // unregisters the plug-in's services and plugin message channels.
            server.getScheduler().cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
            server.getProtocolManager().removePacketListeners(plugin);
        }
    }

    /** Runs onEnable/onDisable through JavaPlugin.setEnabled; false (logged) when it threw. */
    private boolean setEnabled(Plugin plugin, boolean enabled) {
        String name = plugin.getDescription().getFullName();
        plugin.getLogger().info((enabled ? "Enabling " : "Disabling ") + name);
        try {
            Method setter = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            setter.setAccessible(true);
            setter.invoke(plugin, enabled);
            return true;
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + name, e.getCause());
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void disablePlugins() {
        plugins.reversed().forEach(this::disablePlugin);
    }

    void closeLoaders() {
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    // ---- lookup ----

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name.replace(' ', '_'))) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** True for loaded and enabled plug-ins, and for the names the stand-in provides (ProtocolLib, PlaceholderAPI). */
    @Override
    public boolean isPluginEnabled(String name) {
        if (name.equalsIgnoreCase("ProtocolLib") || name.equalsIgnoreCase("PlaceholderAPI")) {
            return true;
        }
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getDeclaredMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getMethods()));
        for (Method method : methods) {
            // Parameter count and type are not checked as in Bukkit, which logs and skips a
            // handler that does not take exactly one Event.
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && !method.isBridge() && !method.isSynthetic()) {
                handlerListFor(method.getParameterTypes()[0])
                        .register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
            }
        }
    }

    /** The static getHandlerList() of the event class or its nearest superclass that has one. */
    private static HandlerList handlerListFor(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != Event.class; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException when no handler list is found; this stub
        // throws IllegalStateException instead.
        throw new IllegalStateException(eventClass.getName() + " has no static getHandlerList()");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
            }
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), t);
            }
        }
    }
}
