// Stand-in implementation of org.bukkit.enchantments.Enchantment (one per vanilla enchantment).
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class EnchantmentImpl extends Enchantment {
    private final NamespacedKey key;
    private final int maxLevel;

    public EnchantmentImpl(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }
}
