// Stand-in implementation of org.bukkit.persistence.PersistentDataContainer: a typed map with a binary codec.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PersistentDataContainerImpl implements PersistentDataContainer {
    public static final PersistentDataAdapterContext CONTEXT = PersistentDataContainerImpl::new;

    private static final byte T_BYTE = 1, T_SHORT = 2, T_INT = 3, T_LONG = 4, T_FLOAT = 5, T_DOUBLE = 6, T_STRING = 7,
            T_BYTES = 8, T_INTS = 9, T_LONGS = 10, T_CONTAINER = 11, T_CONTAINERS = 12;

    /** Values are stored in primitive form, as copies. */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        T primitive = type.toPrimitive(value, CONTEXT);
        if (tagOf(primitive) < 0) {
            throw new IllegalArgumentException("Unsupported primitive type " + primitive.getClass().getName());
        }
        values.put(key, copy(primitive));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        if (key == null || type == null) {
            throw new IllegalArgumentException("key and type must not be null");
        }
        Object v = values.get(key);
        if (v == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(v)), CONTEXT);
    }

    @Override
    public <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue) {
        Z z = has(key, type) ? get(key, type) : null;
        return z != null ? z : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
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
        PersistentDataContainerImpl c = new PersistentDataContainerImpl();
        values.forEach((k, v) -> c.values.put(k, copy(v)));
        return c;
    }

    private static Object copy(Object v) {
        if (v instanceof byte[] a) {
            return a.clone();
        }
        if (v instanceof int[] a) {
            return a.clone();
        }
        if (v instanceof long[] a) {
            return a.clone();
        }
        if (v instanceof PersistentDataContainer c) {
            return copyContainer(c);
        }
        if (v instanceof PersistentDataContainer[] a) {
            PersistentDataContainer[] out = new PersistentDataContainer[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = copyContainer(a[i]);
            }
            return out;
        }
        return v;
    }

    private static PersistentDataContainerImpl copyContainer(PersistentDataContainer c) {
        if (c instanceof PersistentDataContainerImpl impl) {
            return impl.copy();
        }
        try {
            PersistentDataContainerImpl impl = new PersistentDataContainerImpl();
            impl.readFromBytes(c.serializeToBytes());
            return impl;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot copy container", e);
        }
    }

    private static int tagOf(Object v) {
        if (v instanceof Byte) return T_BYTE;
        if (v instanceof Short) return T_SHORT;
        if (v instanceof Integer) return T_INT;
        if (v instanceof Long) return T_LONG;
        if (v instanceof Float) return T_FLOAT;
        if (v instanceof Double) return T_DOUBLE;
        if (v instanceof String) return T_STRING;
        if (v instanceof byte[]) return T_BYTES;
        if (v instanceof int[]) return T_INTS;
        if (v instanceof long[]) return T_LONGS;
        if (v instanceof PersistentDataContainer) return T_CONTAINER;
        if (v instanceof PersistentDataContainer[]) return T_CONTAINERS;
        return -1;
    }

    @Override
    public byte[] serializeToBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            writeString(out, e.getKey().asString());
            Object v = e.getValue();
            int tag = tagOf(v);
            out.writeByte(tag);
            switch (tag) {
                case T_BYTE -> out.writeByte((Byte) v);
                case T_SHORT -> out.writeShort((Short) v);
                case T_INT -> out.writeInt((Integer) v);
                case T_LONG -> out.writeLong((Long) v);
                case T_FLOAT -> out.writeFloat((Float) v);
                case T_DOUBLE -> out.writeDouble((Double) v);
                case T_STRING -> writeString(out, (String) v);
                case T_BYTES -> {
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                }
                case T_INTS -> {
                    out.writeInt(((int[]) v).length);
                    for (int i : (int[]) v) out.writeInt(i);
                }
                case T_LONGS -> {
                    out.writeInt(((long[]) v).length);
                    for (long l : (long[]) v) out.writeLong(l);
                }
                case T_CONTAINER -> writeBlob(out, ((PersistentDataContainer) v).serializeToBytes());
                case T_CONTAINERS -> {
                    out.writeInt(((PersistentDataContainer[]) v).length);
                    for (PersistentDataContainer c : (PersistentDataContainer[]) v) writeBlob(out, c.serializeToBytes());
                }
                default -> throw new IOException("Unsupported value " + v);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    @Override
    public void readFromBytes(byte[] data, boolean clear) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Map<NamespacedKey, Object> read = new LinkedHashMap<>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = NamespacedKey.fromString(readString(in));
            if (key == null) {
                throw new IOException("Malformed key in persistent data");
            }
            int tag = in.readByte();
            Object v = switch (tag) {
                case T_BYTE -> in.readByte();
                case T_SHORT -> in.readShort();
                case T_INT -> in.readInt();
                case T_LONG -> in.readLong();
                case T_FLOAT -> in.readFloat();
                case T_DOUBLE -> in.readDouble();
                case T_STRING -> readString(in);
                case T_BYTES -> in.readNBytes(in.readInt());
                case T_INTS -> {
                    int[] a = new int[in.readInt()];
                    for (int j = 0; j < a.length; j++) a[j] = in.readInt();
                    yield a;
                }
                case T_LONGS -> {
                    long[] a = new long[in.readInt()];
                    for (int j = 0; j < a.length; j++) a[j] = in.readLong();
                    yield a;
                }
                case T_CONTAINER -> readContainer(in);
                case T_CONTAINERS -> {
                    PersistentDataContainer[] a = new PersistentDataContainer[in.readInt()];
                    for (int j = 0; j < a.length; j++) a[j] = readContainer(in);
                    yield a;
                }
                default -> throw new IOException("Unknown tag " + tag);
            };
            read.put(key, v);
        }
        if (clear) {
            values.clear();
        }
        values.putAll(read);
    }

    @Override
    public void readFromBytes(byte[] data) throws IOException {
        readFromBytes(data, true);
    }

    private static PersistentDataContainerImpl readContainer(DataInputStream in) throws IOException {
        PersistentDataContainerImpl c = new PersistentDataContainerImpl();
        c.readFromBytes(in.readNBytes(in.readInt()));
        return c;
    }

    private static void writeBlob(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBlob(out, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainerImpl other) || !other.values.keySet().equals(values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {other.values.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(", ");
            sb.append(k).append('=').append(v.getClass().isArray()
                    ? Arrays.deepToString(new Object[] {v}) : v);
        });
        return sb.append('}').toString();
    }
}
