// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer).
package org.bukkit.persistence;

import java.io.IOException;
import java.util.Set;
import org.bukkit.NamespacedKey;

// Exactly the 1.19.3 abstract method set, because CustomBlockData implements this interface; anything added
// later must be a default method.
public interface PersistentDataContainer {
    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);

    <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type);

    boolean has(NamespacedKey key);

    <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type);

    <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();

    PersistentDataAdapterContext getAdapterContext();

    byte[] serializeToBytes() throws IOException;

    void readFromBytes(byte[] bytes, boolean clear) throws IOException;

    void readFromBytes(byte[] bytes) throws IOException;
}
