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
import org.bukkit.Color;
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
// EQUIPPABLE, HIDE_ADDITIONAL_TOOLTIP, TOOLTIP_STYLE). Public with public methods: the plug-in reflects over it.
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
    NamespacedKey tooltipStyle;
    Color color; // set by leather and potion metas only
    PersistentDataContainerImpl pdc = new PersistentDataContainerImpl();

    /** The meta class for a material: leather armour, potion or plain; null for air. */
    public static ItemMetaImpl forMaterial(Material material) {
        if (material.isAir()) {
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
        tooltipStyle = src.tooltipStyle;
        color = getClass() == src.getClass() ? src.color : null;
        pdc = src.pdc.copy();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && itemModel == null && equippable == null
                && flags.isEmpty() && enchants.isEmpty() && attributes.isEmpty() && tooltipStyle == null && color == null && pdc.isEmpty();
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
        // Component types other than these five give null in this stub, unlike Paper, which
        // returns whatever value the item holds for any component.
        return type == DataComponentTypes.TOOLTIP_STYLE ? tooltipStyle : null;
    }

    /**
     * Values for component types other than these five are silently dropped here, while Paper
     * stores every component on the item.
     */
    public void setComponent(DataComponentType type, Object value) {
        if (type == DataComponentTypes.CUSTOM_MODEL_DATA) {
            customModelData = (CustomModelData) value;
        } else if (type == DataComponentTypes.ITEM_MODEL) {
            itemModel = EquippableImpl.toNamespacedKey((Key) value);
        } else if (type == DataComponentTypes.EQUIPPABLE) {
            Equippable e = (Equippable) value;
            equippable = new EquippableComponentImpl(e.slot(), EquippableImpl.toNamespacedKey(e.assetId()));
        } else if (type == DataComponentTypes.HIDE_ADDITIONAL_TOOLTIP) {
            flags.add(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        } else if (type == DataComponentTypes.TOOLTIP_STYLE) {
            tooltipStyle = EquippableImpl.toNamespacedKey((Key) value);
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
        } else if (type == DataComponentTypes.TOOLTIP_STYLE) {
            tooltipStyle = null;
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
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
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
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return attributes.isEmpty() ? null : ImmutableMultimap.copyOf(attributes);
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // No duplicate or null check in this stub: CraftBukkit rejects null arguments and throws
        // IllegalArgumentException when a modifier with the same key is already applied, where
        // this only returns false from the multimap.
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
                && m.enchants.equals(enchants) && m.attributes.equals(attributes) && Objects.equals(m.tooltipStyle, tooltipStyle)
                && Objects.equals(m.color, color) && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, itemModel, equippable, flags, enchants, attributes,
                tooltipStyle, color, pdc);
    }
}
