// Stand-in for the Bukkit/Paper API (org.bukkit.NamespacedKey): a validated "namespace:key" pair that is an Adventure Key.
package org.bukkit;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Bukkit also rejects a key whose "namespace:key" form is 256 characters or longer; this stub
     * sets no length limit.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !isValidKey(key)) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    private static boolean isValidNamespace(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidKey(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key", or "key" / ":key" for the minecraft namespace; null when malformed. Empty or null input throws as in Bukkit. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        if (parts.length == 1) {
            return isValidKey(parts[0]) ? minecraft(parts[0]) : null;
        }
        String ns = parts[0].isEmpty() ? MINECRAFT : parts[0];
        if (!isValidNamespace(ns) || !isValidKey(parts[1])) {
            return null;
        }
        return new NamespacedKey(ns, parts[1]);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
