// Stand-in implementation of the Paper API org.bukkit.inventory.meta.ItemMeta.
package standin;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.Equippable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;

// Also holds the item's data components, kept in step with the meta fields (CUSTOM_MODEL_DATA, ITEM_MODEL,
// EQUIPPABLE, HIDE_ADDITIONAL_TOOLTIP; others as set). Public with public methods: the plug-in reflects over it.
// It deliberately has no setColor(Color).
public class ItemMetaImpl implements ItemMeta {
    Component displayName;
    List<Component> lore;
    CustomModelData customModelData;
    NamespacedKey itemModel;
    EquippableComponentImpl equippable;
    final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    final LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    final LinkedHashMultimap<Attribute, AttributeModifier> attributes = LinkedHashMultimap.create();
    /** Components without a meta field of their own (e.g. TOOLTIP_STYLE), by type. */
    final LinkedHashMap<DataComponentType, Object> otherComponents = new LinkedHashMap<>();
    PersistentDataContainerImpl pdc = new PersistentDataContainerImpl();

    /** The meta class for a material: leather armour, potion or plain; null for air. */
    public static ItemMetaImpl forMaterial(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        return switch (material) {
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, LEATHER_HORSE_ARMOR -> new LeatherArmorMetaImpl();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new PotionMetaImpl();
            default -> new ItemMetaImpl();
        };
    }

    /** Copies every field of {@code src} that this meta class can hold (deep copies). */
    public void copyFrom(ItemMetaImpl src) {
        displayName = src.displayName;
        lore = src.lore == null ? null : new ArrayList<>(src.lore);
        customModelData = src.customModelData;
        itemModel = src.itemModel;
        equippable = src.equippable == null ? null : src.equippable.copy();
        flags.clear();
        flags.addAll(src.flags);
        enchants.clear();
        enchants.putAll(src.enchants);
        attributes.clear();
        attributes.putAll(src.attributes);
        otherComponents.clear();
        otherComponents.putAll(src.otherComponents);
        pdc = src.pdc.copy();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && itemModel == null && equippable == null
                && flags.isEmpty() && enchants.isEmpty() && attributes.isEmpty() && otherComponents.isEmpty() && pdc.isEmpty();
    }

    // ---- data components (used by ItemStack#getData/setData/resetData/unsetData)

    public Object componentValue(DataComponentType type) {
        if (type == DataComponentTypes.CUSTOM_MODEL_DATA) {
            return customModelData;
        }
        if (type == DataComponentTypes.ITEM_MODEL) {
            return itemModel;
        }
        if (type == DataComponentTypes.EQUIPPABLE) {
            return equippable == null ? null : new EquippableImpl(equippable.getSlot(), equippable.getModel());
        }
        if (type == DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP) {
            return flags.contains(ItemFlag.HIDE_ADDITIONAL_TOOLTIP) ? Boolean.TRUE : null;
        }
        return otherComponents.get(type);
    }

    public void setComponent(DataComponentType type, Object value) {
        if (type == null || value == null) {
            throw new IllegalArgumentException("type and value must not be null");
        }
        try {
            if (type == DataComponentTypes.CUSTOM_MODEL_DATA) {
                CustomModelData c = (CustomModelData) value;
                customModelData = new CustomModelDataImpl(c.floats(), c.flags(), c.strings(), c.colors());
            } else if (type == DataComponentTypes.ITEM_MODEL) {
                itemModel = EquippableImpl.toNamespacedKey((Key) value);
            } else if (type == DataComponentTypes.EQUIPPABLE) {
                Equippable e = (Equippable) value;
                equippable = new EquippableComponentImpl(e.slot(), EquippableImpl.toNamespacedKey(e.assetId()));
            } else if (type == DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP) {
                flags.add(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            } else if (type == DataComponentTypes.TOOLTIP_STYLE) {
                otherComponents.put(type, EquippableImpl.toNamespacedKey((Key) value));
            } else {
                otherComponents.put(type, value);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Wrong value type for " + type + ": " + value.getClass().getName(), e);
        }
    }

    public void removeComponent(DataComponentType type) {
        if (type == DataComponentTypes.CUSTOM_MODEL_DATA) {
            customModelData = null;
        } else if (type == DataComponentTypes.ITEM_MODEL) {
            itemModel = null;
        } else if (type == DataComponentTypes.EQUIPPABLE) {
            equippable = null;
        } else if (type == DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP) {
            flags.remove(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        } else {
            otherComponents.remove(type);
        }
    }

    // ---- ItemMeta

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null && !customModelData.floats().isEmpty();
    }

    @Override
    public int getCustomModelData() {
        if (!hasCustomModelData()) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData.floats().get(0).intValue();
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data == null ? null : CustomModelDataImpl.ofInt(data);
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasEquippable() {
        return equippable != null;
    }

    @Override
    public EquippableComponent getEquippable() {
        return equippable == null ? EquippableComponentImpl.defaults() : equippable.copy();
    }

    @Override
    public void setEquippable(EquippableComponent equippable) {
        this.equippable = equippable == null ? null : new EquippableComponentImpl(equippable.getSlot(), equippable.getModel());
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (enchantment == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean hasAttributeModifiers() {
        return !attributes.isEmpty();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return attributes.isEmpty() ? null : ImmutableMultimap.copyOf(attributes);
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        if (attribute == null || modifier == null) {
            throw new IllegalArgumentException("Attribute and AttributeModifier cannot be null");
        }
        for (AttributeModifier m : attributes.get(attribute)) {
            if (m.getUniqueId().equals(modifier.getUniqueId())) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + modifier);
            }
        }
        return attributes.put(attribute, modifier);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = getClass().getDeclaredConstructor().newInstance();
            copy.copyFrom(this);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && Objects.equals(m.customModelData, customModelData)
                && Objects.equals(m.itemModel, itemModel) && Objects.equals(m.equippable, equippable) && m.flags.equals(flags)
                && m.enchants.equals(enchants) && m.attributes.equals(attributes) && m.otherComponents.equals(otherComponents)
                && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, itemModel, equippable, flags, enchants, attributes,
                otherComponents, pdc);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        if (displayName != null) sb.append("name=").append(displayName).append(", ");
        if (lore != null) sb.append("lore=").append(lore).append(", ");
        if (customModelData != null) sb.append("custom_model_data=").append(customModelData).append(", ");
        if (itemModel != null) sb.append("item_model=").append(itemModel).append(", ");
        if (equippable != null) sb.append("equippable=").append(equippable).append(", ");
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(", ");
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(", ");
        if (!attributes.isEmpty()) sb.append("attributes=").append(attributes).append(", ");
        if (!otherComponents.isEmpty()) sb.append("components=").append(otherComponents).append(", ");
        if (!pdc.isEmpty()) sb.append("pdc=").append(pdc).append(", ");
        return sb.append('}').toString().replace(", }", "}");
    }
}
