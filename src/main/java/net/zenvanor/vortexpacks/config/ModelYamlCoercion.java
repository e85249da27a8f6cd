package net.zenvanor.vortexpacks.config;

import java.util.Collection;
import java.util.Map;

/**
 * Narrows the raw YAML value of a {@code Model} key to one model path.
 * <ul>
 *     <li>a string: trimmed; blank gives null</li>
 *     <li>a list: the first element that gives a path</li>
 *     <li>a mapping: the entry {@code model} or {@code path} (any case), else the first value that
 *     gives a path</li>
 *     <li>anything else: its trimmed {@code toString()}; null or blank gives null</li>
 * </ul>
 */
public final class ModelYamlCoercion {

    private ModelYamlCoercion() {
    }

    public static String toSingleModelPath(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof String s) {
            return blankToNull(s);
        }
        if (raw instanceof Collection<?> list) {
            for (Object element : list) {
                String path = toSingleModelPath(element);
                if (path != null) {
                    return path;
                }
            }
            return null;
        }
        if (raw instanceof Map<?, ?> map) {
            // Named entries win over the first value, so {type: model, model: ns:item/x} gives
            // ns:item/x rather than "model".
            for (String name : new String[] {"model", "path"}) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    Object key = entry.getKey();
                    if (key != null && name.equalsIgnoreCase(key.toString().trim())) {
                        String path = toSingleModelPath(entry.getValue());
                        if (path != null) {
                            return path;
                        }
                    }
                }
            }
            for (Object value : map.values()) {
                String path = toSingleModelPath(value);
                if (path != null) {
                    return path;
                }
            }
            return null;
        }
        return blankToNull(raw.toString());
    }

    private static String blankToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
