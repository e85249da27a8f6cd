// Stand-in host: the plugin manager (org.bukkit.plugin.PluginManager implementation).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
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

/**
 * Loads plug-ins from plugin.yml, enables and disables them, registers @EventHandler methods and dispatches events
 * by priority with ignoreCancelled.
 */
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
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, HandlerList> fallbackLists = new ConcurrentHashMap<>();
    private final Set<String> externalEnabled = ConcurrentHashMap.newKeySet();

    PluginManagerImpl(StandInServer server) {
        this.server = server;
        this.logger = server.getLogger();
        // Their place is taken by the stand-in itself: ProtocolLibrary's manager and the PlaceholderAPI registry.
        externalEnabled.add("protocollib");
        externalEnabled.add("placeholderapi");
    }

    // ---- loading ----

    static PluginDescriptionFile readDescription(File file) {
        try {
            if (file.isDirectory()) {
                File yml = new File(file, "plugin.yml");
                if (!yml.isFile()) {
                    throw new IllegalArgumentException("No plugin.yml in " + file);
                }
                try (InputStream in = java.nio.file.Files.newInputStream(yml.toPath())) {
                    return new PluginDescriptionFile(in);
                }
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException("No plugin.yml in " + file);
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new PluginDescriptionFile(in);
                }
            }
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalArgumentException("Invalid plugin.yml in " + file + ": " + e.getMessage(), e);
        }
    }

    /** Creates the main class in its own loader and calls onLoad (an error there is logged). */
    JavaPlugin loadPlugin(File file) {
        file = file.getAbsoluteFile();
        PluginDescriptionFile description = readDescription(file);
        if (getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("A plug-in named " + description.getName() + " is already loaded");
        }
        for (String depend : description.getDepend()) {
            if (getPlugin(depend) == null && !externalEnabled.contains(depend.toLowerCase(Locale.ROOT))) {
                logger.warning("Plug-in " + description.getName() + " depends on " + depend + ", which is not loaded");
            }
        }
        File dataFolder = new File(server.getPluginsFolder(), description.getName());
        JavaPlugin plugin;
        PluginClassLoader loader = null;
        try {
            loader = new PluginClassLoader(file, PluginManagerImpl.class.getClassLoader());
            loaders.add(loader);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException("Main class " + main.getName() + " does not extend JavaPlugin");
            }
            PENDING.set(new PendingInit(server, description, file, dataFolder, loader));
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not create plug-in " + description.getFullName(), e.getCause());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load plug-in " + description.getFullName() + " from " + file, e);
        } finally {
            PENDING.remove();
        }
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error initializing " + description.getFullName() + " (Is it up to date?)", t);
        }
        return plugin;
    }

    /** Orders plug-ins so that each comes after the loaded plug-ins it depends or soft-depends on. */
    List<JavaPlugin> dependencyOrder(List<JavaPlugin> toOrder) {
        List<JavaPlugin> remaining = new ArrayList<>(toOrder);
        List<JavaPlugin> ordered = new ArrayList<>();
        while (!remaining.isEmpty()) {
            JavaPlugin next = null;
            for (JavaPlugin candidate : remaining) {
                boolean ready = true;
                List<String> needs = new ArrayList<>(candidate.getDescription().getDepend());
                needs.addAll(candidate.getDescription().getSoftDepend());
                for (String need : needs) {
                    for (JavaPlugin other : remaining) {
                        if (other != candidate && other.getName().equalsIgnoreCase(need)) {
                            ready = false;
                        }
                    }
                }
                if (ready) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                next = remaining.get(0); // a cycle: keep the file order
            }
            remaining.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    // ---- enable / disable ----

    private static final Method SET_ENABLED;

    static {
        try {
            SET_ENABLED = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            SET_ENABLED.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            SET_ENABLED.invoke(javaPlugin, true);
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", e.getCause());
            disablePlugin(plugin);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            SET_ENABLED.invoke(javaPlugin, false);
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getProtocolManager().removePacketListeners(plugin);
    }

    @Override
    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            disablePlugin(plugin);
        }
    }

    void closeLoaders() {
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
        loaders.clear();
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
        if (name == null) {
            return false;
        }
        if (externalEnabled.contains(name.toLowerCase(Locale.ROOT))) {
            return true;
        }
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Makes isPluginEnabled(name) answer true or false for a plug-in that is not really loaded (e.g. "ViaVersion"). */
    public void setExternalPluginEnabled(String name, boolean enabled) {
        if (enabled) {
            externalEnabled.add(name.toLowerCase(Locale.ROOT));
        } else {
            externalEnabled.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener.getClass().getName() + " while not enabled");
        }
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Method[] methods;
            try {
                methods = type.getDeclaredMethods();
            } catch (LinkageError e) {
                logger.log(Level.SEVERE, plugin.getName() + " failed to register events for " + type.getName()
                        + " because a class it names is missing: " + e.getMessage());
                return;
            }
            for (Method method : methods) {
                if (method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers()) && !Modifier.isPrivate(method.getModifiers())
                        && !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue; // overridden in a subclass
                }
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null) {
                    continue;
                }
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                            + method.toGenericString() + "\" in " + listener.getClass());
                    continue;
                }
                HandlerList list = handlerListFor(method.getParameterTypes()[0]);
                list.register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
            }
        }
    }

    private HandlerList handlerListFor(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null && type != Event.class && Event.class.isAssignableFrom(type);
             type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(getter.getModifiers())) {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not get the handler list of " + eventClass.getName(), e);
            }
        }
        return fallbackLists.computeIfAbsent(eventClass, type -> {
            logger.warning("Event " + type.getName() + " has no static getHandlerList(); its handlers get every event of that type");
            return new HandlerList();
        });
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
        RegisteredListener[] listeners = event.getHandlers().getRegisteredListeners();
        if (!fallbackLists.isEmpty()) {
            List<RegisteredListener> merged = new ArrayList<>(Arrays.asList(listeners));
            for (Map.Entry<Class<?>, HandlerList> e : fallbackLists.entrySet()) {
                if (e.getKey().isInstance(event) && e.getValue() != event.getHandlers()) {
                    merged.addAll(Arrays.asList(e.getValue().getRegisteredListeners()));
                }
            }
            merged.sort(Comparator.comparing(RegisteredListener::getPriority));
            listeners = merged.toArray(new RegisteredListener[0]);
        }
        for (RegisteredListener registration : listeners) {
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
