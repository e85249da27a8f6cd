// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer).
package org.bukkit.persistence;

import java.io.IOException;
import java.util.Set;
import org.bukkit.NamespacedKey;

// CustomBlockData implements this interface: only methods it implements may be abstract, others must be default.
public interface PersistentDataContainer {
    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);

    <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type);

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
