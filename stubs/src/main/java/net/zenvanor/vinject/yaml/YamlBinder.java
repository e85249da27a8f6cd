// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): binds @Key fields to and from plain YAML values.
package net.zenvanor.vinject.yaml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlId;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;

/** Fills @Key fields from plain YAML (absent or wrong-typed values keep the default) and writes them back. */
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

    /** The instance fields of a class and its superclasses, superclass first. */
    public static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
            out.addAll(0, Arrays.stream(k.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toList());
        }
        return out;
    }

    /** The {@code @Key} and {@code @YamlId} fields of a class, superclass first; no transient ones. */
    private static List<Field> mappedFields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, c -> fields(c).stream()
                .filter(f -> !Modifier.isTransient(f.getModifiers())
                        && (f.isAnnotationPresent(Key.class) || f.isAnnotationPresent(YamlId.class)))
                .peek(f -> f.setAccessible(true)).toList());
    }

    /** The @Key field named exactly {@code key}, or null. */
    public static Field keyField(Class<?> type, String key) {
        return mappedFields(type).stream()
                .filter(f -> f.isAnnotationPresent(Key.class) && f.getAnnotation(Key.class).value().equals(key))
                .findFirst().orElse(null);
    }

    /** A class built from a YAML section: one with mapped fields. */
    private static boolean isBindable(Class<?> c) {
        return !c.getName().startsWith("java.") && !mappedFields(c).isEmpty();
    }

    /** The first item whose name equals {@code key}, else the first equal ignoring case, else null. */
    private static <T> T match(Iterable<T> items, Function<T, String> name, String key) {
        T loose = null;
        for (T item : items) {
            String n = name.apply(item);
            if (key.equals(n)) {
                return item;
            }
            if (loose == null && key.equalsIgnoreCase(n)) {
                loose = item;
            }
        }
        return loose;
    }

    /** {@code map.get(key)}, else the value of the first key equal ignoring case. */
    private static Object lookup(Map<?, ?> map, String key) {
        Map.Entry<?, ?> e = map == null ? null : match(map.entrySet(), x -> String.valueOf(x.getKey()), key);
        return e == null ? null : e.getValue();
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

    /** Builds {@code type} from a section and sets its @YamlId fields to {@code id} (when not null). */
    public <T> T create(Class<T> type, Map<?, ?> section, String id, String where) {
        T obj = instantiate(type);
        bind(obj, section, where);
        if (id != null) {
            setId(obj, id);
        }
        return obj;
    }

    private static void setId(Object obj, String id) {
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
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                logger.warning("[vinject] " + path + ": " + (e instanceof IllegalArgumentException ? e.getMessage() : e)
                        + " (keeping the default)");
            }
        }
    }

    /** Converts a plain YAML value to {@code type}; null means "no value". Throws IllegalArgumentException. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object read(Object raw, Type type, String id, String where) {
        if (raw == null) {
            return null;
        }
        Class<?> cls = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
        if (cls == Object.class) {
            return plain(raw);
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
            throw wrong(raw, "true or false");
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(raw instanceof Number n)) {
                throw wrong(raw, "a number");
            }
            return cls == int.class || cls == Integer.class ? (Object) n.intValue()
                    : cls == float.class || cls == Float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
        }
        if (cls.isEnum()) {
            return Enum.valueOf((Class) cls, raw.toString());
        }
        if (Collection.class.isAssignableFrom(cls)) {
            // A mapping is read as its values in order (the importer writes some lists that way).
            Collection<?> source = raw instanceof Map<?, ?> m ? m.values() : raw instanceof Collection<?> c ? c : null;
            if (source == null) {
                throw wrong(raw, "a list");
            }
            Type element = typeArgument(type, 0);
            List<Object> out = new ArrayList<>();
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
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : source.entrySet()) {
                String k = String.valueOf(e.getKey());
                try {
                    Object value = read(e.getValue(), valueType, k, where + " > " + k);
                    if (value != null) {
                        out.put(k, value);
                    }
                } catch (IllegalArgumentException ex) {
                    logger.warning("[vinject] " + where + " > " + k + ": " + ex.getMessage() + " (skipped)");
                }
            }
            return out;
        }
        if (!(raw instanceof Map<?, ?> section)) {
            throw wrong(raw, "a section");
        }
        if (ItemStack.class.isAssignableFrom(cls)) {
            return items.read(section, where);
        }
        if (isBindable(cls)) {
            return create(cls, section, id, where);
        }
        throw new IllegalArgumentException("unsupported field type " + type.getTypeName());
    }

    private static IllegalArgumentException wrong(Object raw, String expected) {
        String shown = raw instanceof Map ? "a section" : raw instanceof Collection ? "a list" : "'" + raw + "'";
        return new IllegalArgumentException("expected " + expected + ", found " + shown);
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length > index) {
            return p.getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /** The @Key fields of {@code obj} with their values, in field order. */
    private static Map<Field, Object> keyed(Object obj) {
        Map<Field, Object> out = new LinkedHashMap<>();
        for (Field f : mappedFields(obj.getClass())) {
            if (f.isAnnotationPresent(Key.class)) {
                try {
                    out.put(f, f.get(obj));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    /** The @Key fields of {@code obj} (not @YamlId), as written values; null fields map to null. */
    public Section write(Object obj) {
        Section out = new Section();
        keyed(obj).forEach((f, v) -> out.put(f.getAnnotation(Key.class).value(), writeValue(v)));
        return out;
    }

    /** A written value: plain scalars, lists and maps, or a {@link Section} for objects and items. */
    private Object writeValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number) {
            return v;
        }
        if (v instanceof Enum<?> e) {
            return e.name();
        }
        if (v instanceof ItemStack stack) {
            return items.write(stack);
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, val) -> out.put(String.valueOf(k), writeValue(val)));
            return plain(out);
        }
        if (v instanceof Collection<?> c) {
            return plain(c.stream().map(this::writeValue).toList());
        }
        return isBindable(v.getClass()) ? write(v) : v.toString();
    }

    /** A mutable copy without null entries, map keys as strings (Sections become plain maps). */
    private static Object plain(Object written) {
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
        if (written instanceof Collection<?> c) {
            return new ArrayList<>(c.stream().map(YamlBinder::plain).filter(Objects::nonNull).toList());
        }
        return written;
    }

    /** Adds each non-null @Key value of {@code defaults} missing from {@code node}, with its @Comment; true if any. */
    public boolean addMissing(MappingNode node, Object defaults) {
        boolean changed = false;
        for (Map.Entry<Field, Object> e : keyed(defaults).entrySet()) {
            Key key = e.getKey().getAnnotation(Key.class);
            Object value = e.getValue();
            if (value == null) {
                continue;
            }
            NodeTuple existing = match(node.getValue(), YamlDocument::keyText, key.value());
            if (existing == null) {
                Object written = plain(writeValue(value));
                if (isBindable(value.getClass())) {
                    // Built key by key so that the comments of the nested fields are written too.
                    MappingNode section = YamlDocument.emptyMapping();
                    addMissing(section, value);
                    written = section;
                }
                Comment comment = e.getKey().getAnnotation(Comment.class);
                YamlDocument.put(node, null, key.value(), written, comment == null ? null : comment.value());
                changed = true;
            } else if (isBindable(value.getClass()) && existing.getValueNode() instanceof MappingNode nested) {
                changed |= addMissing(nested, value);
            }
        }
        return changed;
    }

    /** Writes {@code section} into {@code node} (loaded as {@code old}): changed values set, nulls removed, others kept. */
    public void merge(MappingNode node, Map<?, ?> old, Section section) {
        for (Map.Entry<String, Object> e : section.entrySet()) {
            NodeTuple tuple = match(node.getValue(), YamlDocument::keyText, e.getKey());
            Object value = e.getValue();
            if (value == null) {
                // Every spelling of the key goes, so no legacy value is read again.
                while (tuple != null) {
                    node.getValue().remove(tuple);
                    tuple = match(node.getValue(), YamlDocument::keyText, e.getKey());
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
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            return x.size() == y.size() && x.entrySet().stream().allMatch(e -> y.containsKey(String.valueOf(e.getKey()))
                    && same(e.getValue(), y.get(String.valueOf(e.getKey()))));
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            return x.size() == y.size() && IntStream.range(0, x.size()).allMatch(i -> same(x.get(i), y.get(i)));
        }
        return Objects.equals(a, b);
    }
}
