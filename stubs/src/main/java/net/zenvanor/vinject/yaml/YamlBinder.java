// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): binds @Key fields to and from plain YAML values.
package net.zenvanor.vinject.yaml;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlId;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;

/**
 * Reading: a YAML section (plain Java from SnakeYAML) fills the {@code @Key} fields of an object;
 * absent or null keys keep the field initializer, a value of the wrong type is warned about and
 * skipped. Keys match exactly first, then ignoring case. A {@code List<T>} also accepts a mapping
 * (its values in order). Writing is the reverse: {@link #write(Object)} gives a {@link Section}.
 */
public final class YamlBinder {

    /** A written object: key to value, in field order; null = "no value" (key removed on save). */
    public static final class Section extends LinkedHashMap<String, Object> {
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final Logger logger;
    private final ItemStackCodec items;

    public YamlBinder(Logger logger) {
        this.logger = logger;
        this.items = new ItemStackCodec(logger);
    }

    public ItemStackCodec items() {
        return items;
    }

    // ---- reflection helpers -------------------------------------------------------------------

    /** The {@code @Key} and {@code @YamlId} fields of a class, superclass first; no static/transient. */
    public static List<Field> mappedFields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, c -> {
            List<Field> out = new ArrayList<>();
            if (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
                out.addAll(mappedFields(c.getSuperclass()));
            }
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)
                        || !(f.isAnnotationPresent(Key.class) || f.isAnnotationPresent(YamlId.class))) {
                    continue;
                }
                f.setAccessible(true);
                out.add(f);
            }
            return List.copyOf(out);
        });
    }

    /** The @Key field named {@code key} (exactly, else ignoring case), or null. */
    public static Field keyField(Class<?> type, String key) {
        Field loose = null;
        for (Field f : mappedFields(type)) {
            Key k = f.getAnnotation(Key.class);
            if (k == null) {
                continue;
            }
            if (k.value().equals(key)) {
                return f;
            }
            if (loose == null && k.value().equalsIgnoreCase(key)) {
                loose = f;
            }
        }
        return loose;
    }

    /** A class built from a YAML section: concrete, not from java.*, with @YamlItem or mapped fields. */
    public static boolean isBindable(Class<?> c) {
        if (c.isPrimitive() || c.isEnum() || c.isInterface() || c.isArray() || Modifier.isAbstract(c.getModifiers())
                || c.getName().startsWith("java.") || ItemStack.class.isAssignableFrom(c)) {
            return false;
        }
        return c.isAnnotationPresent(YamlItem.class) || !mappedFields(c).isEmpty();
    }

    /** {@code map.get(key)}, else the value of the first key equal ignoring case. */
    public static Object lookup(Map<?, ?> map, String key) {
        if (map == null) {
            return null;
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (key.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    public static <T> T instantiate(Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalArgumentException("cannot create " + type.getName() + ": " + cause, cause);
        }
    }

    // ---- reading ------------------------------------------------------------------------------

    /** Builds {@code type} from a section and sets its @YamlId fields to {@code id} (when not null). */
    public <T> T create(Class<T> type, Map<?, ?> section, String id, String where) {
        T obj = instantiate(type);
        bind(obj, section, where);
        if (id != null) {
            setId(obj, id);
        }
        return obj;
    }

    public static void setId(Object obj, String id) {
        for (Field f : mappedFields(obj.getClass())) {
            if (f.isAnnotationPresent(YamlId.class) && f.getType() == String.class) {
                try {
                    f.set(obj, id);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Fills the @Key fields of {@code target} from {@code section}; bad values keep the default. */
    public void bind(Object target, Map<?, ?> section, String where) {
        for (Field f : mappedFields(target.getClass())) {
            Key key = f.getAnnotation(Key.class);
            if (key == null) {
                continue;
            }
            Object raw = lookup(section, key.value());
            if (raw == null) {
                continue;
            }
            String path = where + " > " + key.value();
            try {
                Object value = read(raw, f.getGenericType(), null, path);
                if (value != null) {
                    f.set(target, value);
                }
            } catch (IllegalArgumentException e) {
                logger.warning("[vinject] " + path + ": " + e.getMessage() + " (keeping the default)");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                logger.warning("[vinject] " + path + ": " + e + " (keeping the default)");
            }
        }
    }

    /** Converts a plain YAML value to {@code type}; null means "no value". Throws IllegalArgumentException. */
    public Object read(Object raw, Type type, String id, String where) {
        if (raw == null) {
            return null;
        }
        Class<?> cls = rawClass(type);
        if (cls == Object.class) {
            return copyPlain(raw);
        }
        if (cls == String.class) {
            if (raw instanceof Map || raw instanceof Collection) {
                throw wrong(raw, "a text");
            }
            return raw.toString();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            if (raw instanceof Boolean b) {
                return b;
            }
            String s = raw.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(s);
            }
            throw wrong(raw, "true or false");
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            return number(raw, cls);
        }
        if (cls.isEnum()) {
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(raw.toString().trim())) {
                    return constant;
                }
            }
            throw wrong(raw, "one of " + Arrays.toString(cls.getEnumConstants()));
        }
        if (ItemStack.class.isAssignableFrom(cls)) {
            return items.read(raw, where);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Collection<?> source = raw instanceof Map<?, ?> m ? m.values()
                    : raw instanceof Collection<?> c ? c : List.of(raw);
            Type element = typeArgument(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
            int index = 0;
            for (Object e : source) {
                try {
                    Object value = read(e, element, null, where + "[" + index + "]");
                    if (value != null) {
                        out.add(value);
                    }
                } catch (IllegalArgumentException ex) {
                    logger.warning("[vinject] " + where + "[" + index + "]: " + ex.getMessage() + " (skipped)");
                }
                index++;
            }
            return out;
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(raw instanceof Map<?, ?> source)) {
                throw wrong(raw, "a section");
            }
            Type keyType = typeArgument(type, 0);
            Type valueType = typeArgument(type, 1);
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : source.entrySet()) {
                String k = String.valueOf(e.getKey());
                try {
                    Object key = rawClass(keyType) == Object.class ? k : read(k, keyType, null, where);
                    Object value = read(e.getValue(), valueType, k, where + " > " + k);
                    if (key != null && value != null) {
                        out.put(key, value);
                    }
                } catch (IllegalArgumentException ex) {
                    logger.warning("[vinject] " + where + " > " + k + ": " + ex.getMessage() + " (skipped)");
                }
            }
            return out;
        }
        if (isBindable(cls)) {
            if (!(raw instanceof Map<?, ?> section)) {
                throw wrong(raw, "a section");
            }
            return create(cls, section, id, where);
        }
        throw new IllegalArgumentException("unsupported field type " + type.getTypeName());
    }

    private static Object number(Object raw, Class<?> cls) {
        Number n;
        if (raw instanceof Number num) {
            n = num;
        } else if (raw instanceof Map || raw instanceof Collection || raw instanceof Boolean) {
            throw wrong(raw, "a number");
        } else {
            try {
                n = Double.parseDouble(raw.toString().trim());
            } catch (NumberFormatException e) {
                throw wrong(raw, "a number");
            }
        }
        if (cls == int.class || cls == Integer.class) {
            return n.intValue();
        } else if (cls == long.class || cls == Long.class) {
            return n.longValue();
        } else if (cls == double.class || cls == Double.class) {
            return n.doubleValue();
        } else if (cls == float.class || cls == Float.class) {
            return n.floatValue();
        } else if (cls == short.class || cls == Short.class) {
            return n.shortValue();
        } else if (cls == byte.class || cls == Byte.class) {
            return n.byteValue();
        } else if (cls == char.class) {
            throw wrong(raw, "a character");
        }
        return n;
    }

    private static IllegalArgumentException wrong(Object raw, String expected) {
        String shown = raw instanceof Map ? "a section" : raw instanceof Collection ? "a list" : "'" + raw + "'";
        return new IllegalArgumentException("expected " + expected + ", found " + shown);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        }
        if (type instanceof ParameterizedType p) {
            return rawClass(p.getRawType());
        }
        if (type instanceof WildcardType w && w.getUpperBounds().length > 0) {
            return rawClass(w.getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length > index) {
            return p.getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /** A mutable deep copy of a plain YAML value, map keys as strings. */
    public static Object copyPlain(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), copyPlain(v)));
            return out;
        }
        if (raw instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            c.forEach(v -> out.add(copyPlain(v)));
            return out;
        }
        return raw;
    }

    // ---- writing ------------------------------------------------------------------------------

    /** The @Key fields of {@code obj} (not @YamlId), as written values; null fields map to null. */
    public Section write(Object obj) {
        Section out = new Section();
        for (Field f : mappedFields(obj.getClass())) {
            Key key = f.getAnnotation(Key.class);
            if (key == null) {
                continue;
            }
            try {
                out.put(key.value(), writeValue(f.get(obj)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** A written value: plain scalars, lists and maps, or a {@link Section} for objects and items. */
    public Object writeValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number) {
            return v;
        }
        if (v instanceof Character || v instanceof Enum<?>) {
            return v instanceof Enum<?> e ? e.name() : v.toString();
        }
        if (v instanceof ItemStack stack) {
            return items.write(stack);
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, val) -> {
                Object w = plain(writeValue(val));
                if (w != null) {
                    out.put(k instanceof Enum<?> e ? e.name() : String.valueOf(k), w);
                }
            });
            return out;
        }
        if (v instanceof Collection<?> || v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            if (v instanceof Collection<?> c) {
                c.forEach(e -> addIfPresent(out, plain(writeValue(e))));
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    addIfPresent(out, plain(writeValue(Array.get(v, i))));
                }
            }
            return out;
        }
        if (isBindable(v.getClass())) {
            return write(v);
        }
        return v.toString();
    }

    private static void addIfPresent(List<Object> list, Object value) {
        if (value != null) {
            list.add(value);
        }
    }

    /** A written value without null entries (Sections become plain maps). */
    public static Object plain(Object written) {
        if (written instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> {
                Object p = plain(v);
                if (p != null) {
                    out.put(String.valueOf(k), p);
                }
            });
            return out;
        }
        if (written instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(e -> addIfPresent(out, plain(e)));
            return out;
        }
        return written;
    }

    // ---- editing a node tree ------------------------------------------------------------------

    /**
     * Adds every non-null @Key value of {@code defaults} missing from {@code node}, with its
     * {@code @Comment} lines, recursing into nested sections. Returns whether anything was added.
     */
    public boolean addMissing(MappingNode node, Object defaults) {
        boolean changed = false;
        for (Field f : mappedFields(defaults.getClass())) {
            Key key = f.getAnnotation(Key.class);
            if (key == null) {
                continue;
            }
            Object value;
            try {
                value = f.get(defaults);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                continue;
            }
            NodeTuple existing = YamlDocument.find(node, key.value(), true);
            if (existing == null) {
                Object written = plain(writeValue(value));
                if (isBindable(value.getClass())) {
                    // Built key by key so that the comments of the nested fields are written too.
                    MappingNode section = YamlDocument.emptyMapping();
                    addMissing(section, value);
                    written = section;
                }
                Comment comment = f.getAnnotation(Comment.class);
                YamlDocument.put(node, null, key.value(), written, comment == null ? null : comment.value());
                changed = true;
            } else if (isBindable(value.getClass()) && existing.getValueNode() instanceof MappingNode nested) {
                changed |= addMissing(nested, value);
            }
        }
        return changed;
    }

    /**
     * Writes {@code section} into {@code node}: non-null values are set (unchanged ones keep their
     * text), null ones removed, nested Sections merged the same way, other keys left alone.
     * {@code old} is the plain content of {@code node} as loaded.
     */
    public void merge(MappingNode node, Map<?, ?> old, Section section) {
        for (Map.Entry<String, Object> e : section.entrySet()) {
            NodeTuple tuple = YamlDocument.find(node, e.getKey(), true);
            Object value = e.getValue();
            if (value == null) {
                // Every spelling of the key goes, so no legacy value is read again.
                while (tuple != null) {
                    YamlDocument.remove(node, tuple);
                    tuple = YamlDocument.find(node, e.getKey(), true);
                }
                continue;
            }
            Object oldValue = tuple == null ? null : lookup(old, YamlDocument.keyText(tuple));
            if (tuple != null && value instanceof Section nested && tuple.getValueNode() instanceof MappingNode child) {
                merge(child, oldValue instanceof Map<?, ?> m ? m : null, nested);
                continue;
            }
            Object plain = plain(value);
            if (tuple == null || !same(oldValue, plain)) {
                YamlDocument.put(node, tuple, e.getKey(), plain, null);
            }
        }
    }

    /** Deep equality of plain values; numbers compare by value (1 equals 1.0). */
    static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (Map.Entry<?, ?> e : x.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (!y.containsKey(k) || !same(e.getValue(), y.get(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            Iterator<?> i = x.iterator();
            Iterator<?> j = y.iterator();
            while (i.hasNext()) {
                if (!same(i.next(), j.next())) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }
}
