// Stand-in implementation of org.bukkit.persistence.PersistentDataContainer: a typed map with a binary codec.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// The bytes are the Java serialization of the value map (primitives, arrays and nested containers by key text).
public class PersistentDataContainerImpl implements PersistentDataContainer, Serializable {
    public static final PersistentDataAdapterContext CONTEXT = PersistentDataContainerImpl::new;

    /** Values in primitive form, as copies. */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        // No null check on the value happens here, unlike Bukkit, which rejects a null key, type
        // or value with an IllegalArgumentException.
        values.put(key.asString(), copy(type.toPrimitive(value, CONTEXT)));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return type.getPrimitiveType().isInstance(values.get(key.asString()));
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object v = values.get(key.asString());
        // A stored value of another primitive type makes cast throw ClassCastException here,
        // whereas Bukkit throws IllegalArgumentException.
        return v == null ? null : type.fromPrimitive(type.getPrimitiveType().cast(copy(v)), CONTEXT);
    }

    @Override
    public <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue) {
        Z z = has(key, type) ? get(key, type) : null;
        return z != null ? z : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        Set<NamespacedKey> keys = new LinkedHashSet<>();
        values.keySet().forEach(k -> keys.add(NamespacedKey.fromString(k)));
        return keys;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key.asString());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return CONTEXT;
    }

    public PersistentDataContainerImpl copy() {
        return (PersistentDataContainerImpl) copy(this);
    }

    /** Strings and numbers as they are, anything else (arrays, containers) as a deep copy. */
    private static Object copy(Object v) {
        try {
            return v instanceof String || v instanceof Number ? v : fromBytes(toBytes(v));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] toBytes(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static Object fromBytes(byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    @Override
    public byte[] serializeToBytes() throws IOException {
        // This is Java serialization of the map, not the NBT bytes Bukkit writes, so bytes from a
        // real server cannot be read back here, nor the other way round.
        return toBytes(values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readFromBytes(byte[] data, boolean clear) throws IOException {
        Map<String, Object> read = (Map<String, Object>) fromBytes(data);
        if (clear) {
            values.clear();
        }
        values.putAll(read);
    }

    @Override
    public void readFromBytes(byte[] data) throws IOException {
        readFromBytes(data, true);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainerImpl other) || !other.values.keySet().equals(values.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {other.values.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }
}
