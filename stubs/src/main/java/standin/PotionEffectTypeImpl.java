// Stand-in implementation of org.bukkit.potion.PotionEffectType (one per vanilla effect).
package standin;

import java.util.Locale;
import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

/**
 * The name is the key's path in upper case; the server's own class gives legacy names for some
 * effects instead.
 */
public final class PotionEffectTypeImpl extends PotionEffectType {
    private final int id;
    private final NamespacedKey key;

    public PotionEffectTypeImpl(int id, NamespacedKey key) {
        this.id = id;
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    @Deprecated
    public int getId() {
        return id;
    }
}
