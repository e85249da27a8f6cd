// Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentTypes).
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.Equippable;
import net.kyori.adventure.key.Key;
import standin.DataComponentTypeImpl;

// The component types the plug-in uses, as in Paper 1.21.4 (HIDE_ADDITIONAL_TOOLTIP is non-valued there;
// TOOLTIP_DISPLAY came later and is absent).
public final class DataComponentTypes {
    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA = DataComponentTypeImpl.valued("custom_model_data");
    public static final DataComponentType.Valued<Key> ITEM_MODEL = DataComponentTypeImpl.valued("item_model");
    public static final DataComponentType.Valued<Key> TOOLTIP_STYLE = DataComponentTypeImpl.valued("tooltip_style");
    public static final DataComponentType.NonValued HIDE_ADDITIONAL_TOOLTIP = DataComponentTypeImpl.nonValued("hide_additional_tooltip");
    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = DataComponentTypeImpl.valued("equippable");

    private DataComponentTypes() {
    }
}
