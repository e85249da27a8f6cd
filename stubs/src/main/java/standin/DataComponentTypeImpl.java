// Stand-in implementation of Paper's io.papermc.paper.datacomponent.DataComponentType tokens.
package standin;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.NamespacedKey;

public class DataComponentTypeImpl implements DataComponentType {
    private final NamespacedKey key;

    DataComponentTypeImpl(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public static <T> DataComponentType.Valued<T> valued(String key) {
        return new ValuedImpl<>(key);
    }

    public static DataComponentType.NonValued nonValued(String key) {
        return new NonValuedImpl(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public static final class ValuedImpl<T> extends DataComponentTypeImpl implements DataComponentType.Valued<T> {
        ValuedImpl(String key) {
            super(key);
        }
    }

    public static final class NonValuedImpl extends DataComponentTypeImpl implements DataComponentType.NonValued {
        NonValuedImpl(String key) {
            super(key);
        }
    }
}
