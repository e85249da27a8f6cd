// Stand-in implementation of org.bukkit.inventory.meta.PotionMeta (potions and tipped arrows); has a public setColor.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Color;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public class PotionMetaImpl extends ItemMetaImpl implements PotionMeta {
    final List<PotionEffect> customEffects = new ArrayList<>();

    @Override
    public void copyFrom(ItemMetaImpl src) {
        super.copyFrom(src);
        if (src instanceof PotionMetaImpl p) {
            customEffects.clear();
            customEffects.addAll(p.customEffects);
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && customEffects.isEmpty();
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return List.copyOf(customEffects);
    }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite || customEffects.get(i).equals(effect)) {
                    return false;
                }
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((PotionMetaImpl) o).customEffects.equals(customEffects);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + customEffects.hashCode();
    }
}
