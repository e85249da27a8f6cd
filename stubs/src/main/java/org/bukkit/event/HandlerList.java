// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the registered handlers of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Bukkit's bake() and unregister by listener are not here, and baking happens on demand in
 * getRegisteredListeners.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            byPriority.put(priority, new ArrayList<>());
        }
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // Registering the same listener twice adds it twice here, whereas Bukkit throws
        // IllegalStateException.
        byPriority.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : byPriority.values()) {
            list.removeIf(r -> r.getPlugin() == plugin);
        }
        baked = null;
    }

    public synchronized void clear() {
        for (List<RegisteredListener> list : byPriority.values()) {
            list.clear();
        }
        baked = null;
    }

    /** The handlers in priority order (LOWEST first), in registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> all = new ArrayList<>();
                for (List<RegisteredListener> list : byPriority.values()) {
                    all.addAll(list);
                }
                result = all.toArray(new RegisteredListener[0]);
                baked = result;
            }
        }
        return result;
    }

    public static List<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public static void unregisterAll() {
        for (HandlerList list : getHandlerLists()) {
            list.clear();
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : getHandlerLists()) {
            list.unregister(plugin);
        }
    }
}
