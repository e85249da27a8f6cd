// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): the editable data of an item, handed out as copies.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    /** @throws IllegalStateException when there is no custom model data */
    int getCustomModelData();

    /** Sets the custom model data (the first float of the component); null clears it. */
    void setCustomModelData(Integer data);

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    /** The equippable component (a copy), or a new default one when none is set; never null. */
    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    boolean hasItemFlag(ItemFlag flag);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasEnchant(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** A copy of the modifiers, or null when there are none. */
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
}
