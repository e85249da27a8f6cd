package net.zenvanor.vortexpacks.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Narrows the raw YAML value of a {@code Model} key to one path: a string trimmed (blank gives null), a list
 * its first path, a mapping its {@code model} entry else its first path, anything else its {@code toString()}.
 */
public final class ModelYamlCoercion {

    private ModelYamlCoercion() {
    }

    public static String toSingleModelPath(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Collection<?> || raw instanceof Map<?, ?>) {
            List<Object> candidates = new ArrayList<>();
            if (raw instanceof Map<?, ?> map) {
                // {type: model, model: ns:item/x} gives ns:item/x rather than "model".
                candidates.add(map.get("model"));
                candidates.addAll(map.values());
            } else {
                candidates.addAll((Collection<?>) raw);
            }
            for (Object candidate : candidates) {
                String path = toSingleModelPath(candidate);
                if (path != null) {
                    return path;
                }
            }
            return null;
        }
        String path = raw.toString().trim();
        return path.isEmpty() ? null : path;
    }
}
