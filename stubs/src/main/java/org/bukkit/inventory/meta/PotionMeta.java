// Stand-in for the Bukkit API (org.bukkit.inventory.meta.PotionMeta): custom effects and colour of a potion.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
}
