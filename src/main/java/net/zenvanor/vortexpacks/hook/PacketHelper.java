package net.zenvanor.vortexpacks.hook;

import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.comphenix.protocol.wrappers.BukkitConverters;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared static helpers for packet wrapping, item cloning, and data-component help.
 *
 * <h2>Item cloning convention</h2>
 * {@link #copyForPacketRewrite(ItemStack)} prefers {@link ItemStack#clone()} over a codec
 * round-trip. Callers are responsible for applying the required model override on the clone.
 */
public final class PacketHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private PacketHelper() {}

    /**
     * Copy for ProtocolLib packet path. Uses {@link ItemStack#clone()} first, then a
     * {@link ItemStack#serializeAsBytes()} round-trip, and finally a fresh stack with the same meta.
     */
    public static ItemStack copyForPacketRewrite(ItemStack item) {
        // Null and air come back as the same reference, not a copy, so callers must not mutate the
        // result expecting the input to be untouched.
        if (item == null || item.getType() == Material.AIR) {
            return item;
        }
        try {
            // Clone is tried first; the codec round-trip below runs only if clone throws.
            return item.clone();
        } catch (Throwable ignored) {
            /* ignore */
        }
        try {
            return ItemStack.deserializeBytes(item.serializeAsBytes());
        } catch (Throwable ignored) {
            /* ignore */
        }
        // Last resort keeps type, amount and meta only; anything the stack carries outside its
        // meta is not copied.
        ItemStack fresh = new ItemStack(item.getType(), item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            fresh.setItemMeta(meta);
        }
        return fresh;
    }

    /**
     * Resolve a bukkit {@link ItemStack} from several ProtocolLib/server value shapes.
     * Optional-empty values and unconvertible objects return {@code null}.
     */
    public static ItemStack toBukkitItemStack(Object o) {
        if (o == null) {
            return null;
        }
        // An empty Optional unwraps to null, which falls through every branch below and yields
        // null.
        Object unwrapped = unwrapOptionalLike(o);
        if (unwrapped instanceof ItemStack stack) {
            return stack;
        }
        try {
            ItemStack converted = BukkitConverters.getItemStackConverter().getSpecific(unwrapped);
            if (converted != null) {
                return converted;
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        // Second attempt only when the object is the server's own item class; a failure here
        // returns null instead of propagating.
        try {
            Class<?> nms = MinecraftReflection.getItemStackClass();
            if (nms != null && nms.isInstance(unwrapped)) {
                return BukkitConverters.getItemStackConverter().getSpecific(unwrapped);
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    private static Object unwrapOptionalLike(Object value) {
        Object current = value;
        // At most four nested Optional layers are unwrapped; a deeper value stays an Optional and
        // will not match an ItemStack.
        for (int i = 0; i < 4 && current instanceof Optional<?> opt; i++) {
            if (opt.isEmpty()) {
                return null;
            }
            current = opt.get();
        }
        return current;
    }

    /**
     * Whether ProtocolLib exposes an item payload for this metadata entry (any supported field shape).
     */
    public static boolean metadataEntryHasItemStackLike(WrappedDataValue dataValue) {
        Object raw = dataValue.getRawValue();
        // A raw Optional decides the result here: empty means false, with no fallback to the
        // converted value.
        if (raw instanceof Optional<?> ro) {
            return ro.isPresent() && toBukkitItemStack(ro.get()) != null;
        }
        if (toBukkitItemStack(raw) != null) {
            return true;
        }
        // Raw value is not an item; fall back to the converted value.
        Object val = dataValue.getValue();
        // An empty converted Optional falls through to the instanceof check below, which is then
        // false.
        if (val instanceof Optional<?> vo && vo.isPresent()) {
            return vo.get() instanceof ItemStack || toBukkitItemStack(vo.get()) != null;
        }
        return val instanceof ItemStack;
    }

    /**
     * An empty list returns false; the scan stops at the first entry holding an item.
     */
    public static boolean metadataListTouchesItemStack(List<WrappedDataValue> dataValues) {
        for (WrappedDataValue dv : dataValues) {
            if (metadataEntryHasItemStackLike(dv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads {@link DataComponentTypes#ITEM_MODEL} directly from the stack's data components.
     */
    public static NamespacedKey readItemModelFromItemStackComponents(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        try {
            // The pattern match also covers an absent component, for which getData yields null.
            if (stack.getData(DataComponentTypes.ITEM_MODEL) instanceof NamespacedKey nk) {
                return nk;
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        return null;
    }

    /**
     * Resolve {@link ItemMeta#getItemModel()} first, then {@link #readItemModelFromItemStackComponents}.
     */
    public static NamespacedKey resolveItemModelForRewrite(ItemStack item, ItemMeta meta) {
        if (meta != null) {
            try {
                // When meta is present its answer is returned even if it is null; the component
                // read below runs only when meta is null or this call throws.
                return meta.getItemModel();
            } catch (Throwable ignored) {
                /* ignore */
            }
        }
        return readItemModelFromItemStackComponents(item);
    }

    /**
     * Whether the stack carries a non-null {@link DataComponentTypes#CUSTOM_MODEL_DATA} component,
     * falling back to {@link ItemMeta#hasCustomModelData()}.
     */
    public static boolean hasCustomModelDataComponent(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        try {
            // Any non-null component counts, including one whose lists are all empty.
            if (stack.getData(DataComponentTypes.CUSTOM_MODEL_DATA) != null) {
                return true;
            }
        } catch (Throwable ignored) {
            /* ignore */
        }
        try {
            ItemMeta m = stack.getItemMeta();
            return m != null && m.hasCustomModelData();
        } catch (Throwable inner) {
            return false;
        }
    }

    /**
     * First float channel of {@link CustomModelData}, rounded to an int, if present and finite.
     */
    public static OptionalInt optionalIntCustomModelDataFromComponent(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return OptionalInt.empty();
        }
        try {
            CustomModelData cmd = stack.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
            if (cmd != null && !cmd.floats().isEmpty()) {
                // Only the first float is used, e.g. floats [2.6, 7.0] give 3. Values beyond the
                // int range clamp to Integer.MIN_VALUE or MAX_VALUE.
                float f = cmd.floats().getFirst();
                // NaN and infinities are rejected rather than letting Math.round map them to 0 or
                // an int bound.
                if (Float.isNaN(f) || Float.isInfinite(f)) {
                    return OptionalInt.empty();
                }
                return OptionalInt.of(Math.round(f));
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return OptionalInt.empty();
    }

    /**
     * Non-null {@link DataComponentTypes#ITEM_MODEL} on the stack without requiring Paper's legacy meta view.
     */
    public static boolean hasItemModelDataComponent(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        try {
            return stack.getData(DataComponentTypes.ITEM_MODEL) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clone a stack without its item model override.
     *
     * <p>Uses {@link ItemStack#resetData}({@link DataComponentTypes#ITEM_MODEL}) and only falls back to
     * {@link ItemStack#unsetData} when {@code resetData} fails.</p>
     */
    public static ItemStack copyWithoutItemModelComponent(ItemStack source) {
        if (source == null || source.getType() == Material.AIR) {
            return source;
        }
        // Work on a codec copy so the source is never modified.
        ItemStack copy = forkStackByCodec(source);
        // Order: reset the model, rebuild custom model data, clear the overlay, then fork once
        // more so the caller receives a fresh codec copy of the edited stack.
        resetItemModelToPrototypeOrFallback(copy);
        canonicalizeCustomModelDataComponent(copy);
        ClientModelWireOverlay.clearFromItem(copy);
        return forkStackByCodec(copy);
    }

    /**
     * Rebuilds a non-empty {@link CustomModelData} component from its floats, flags, strings and colors.
     */
    private static void canonicalizeCustomModelDataComponent(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return;
        }
        try {
            CustomModelData existing = stack.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
            if (existing == null) {
                return;
            }
            // A component with every list empty is left as it is rather than rebuilt.
            if (existing.floats().isEmpty()
                    && existing.flags().isEmpty()
                    && existing.strings().isEmpty()
                    && existing.colors().isEmpty()) {
                return;
            }
            // Rebuilding keeps each list's element order.
            CustomModelData.Builder b = CustomModelData.customModelData();
            for (float f : existing.floats()) {
                b.addFloat(f);
            }
            for (boolean fl : existing.flags()) {
                b.addFlag(fl);
            }
            for (String s : existing.strings()) {
                b.addString(s);
            }
            for (Color c : existing.colors()) {
                b.addColor(c);
            }
            stack.setData(DataComponentTypes.CUSTOM_MODEL_DATA, b.build());
        } catch (Throwable ignored) {
            // Leave as-is.
        }
    }

    /** Codec round-trip copy; falls back to {@link #copyForPacketRewrite} when serialization fails. */
    private static ItemStack forkStackByCodec(ItemStack stack) {
        try {
            return ItemStack.deserializeBytes(stack.serializeAsBytes());
        } catch (Throwable ignored) {
            // Falls back to the clone chain, so a non-null, non-air input still yields a copy.
            return copyForPacketRewrite(stack);
        }
    }

    private static void resetItemModelToPrototypeOrFallback(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return;
        }
        try {
            // resetData restores the material's default model; unsetData, tried only if this
            // throws, removes the component instead.
            stack.resetData(DataComponentTypes.ITEM_MODEL);
        } catch (Throwable ignored) {
            try {
                stack.unsetData(DataComponentTypes.ITEM_MODEL);
            } catch (Throwable ignored2) {
                /* ignore */
            }
        }
    }

    /**
     * Strip only ITEM_MODEL. Uses {@link #copyForPacketRewrite} (clone, not codec round-trip)
     * and leaves every other component untouched.
     */
    public static ItemStack copyStrippingItemModelOnly(ItemStack source) {
        if (source == null || source.getType() == Material.AIR) {
            return source;
        }
        // Clone rather than codec, so no other component passes through a serialize cycle.
        ItemStack copy = copyForPacketRewrite(source);
        resetItemModelToPrototypeOrFallback(copy);
        return copy;
    }

    /**
     * Looked up reflectively by field name so a missing constant in the running API yields null
     * instead of failing; callers must handle null.
     */
    private static DataComponentType.Valued<Object> dataComponentTypeField(String fieldName) {
        try {
            //noinspection unchecked
            return (DataComponentType.Valued<Object>) DataComponentTypes.class.getField(fieldName).get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Minimum server version for the tooltip-style component.
     */
    private static final MinecraftVersion TOOLTIP_STYLE_MIN = new MinecraftVersion(1, 21, 2);

    /** Tooltip style is only handled on 1.21.2+; do not touch stacks on older servers. */
    public static boolean serverSupportsTooltipStyleComponent() {
        try {
            // A version lookup failure is treated as unsupported.
            return MinecraftVersion.getCurrentVersion().isAtLeast(TOOLTIP_STYLE_MIN);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether the stack already carries the TOOLTIP_STYLE component. */
    public static boolean hasTooltipStyleComponent(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !serverSupportsTooltipStyleComponent()) {
            return false;
        }
        var type = dataComponentTypeField("TOOLTIP_STYLE");
        if (type == null) {
            return false;
        }
        try {
            return stack.getData(type) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sets the tooltip style only when missing.
     */
    public static boolean applyTooltipStyleIfMissing(ItemStack stack, NamespacedKey style) {
        if (stack == null || stack.getType().isAir() || style == null) {
            return false;
        }
        if (!serverSupportsTooltipStyleComponent()) {
            return false;
        }
        // This check also returns false when the read throws, so a failed read leads to a set
        // attempt.
        if (hasTooltipStyleComponent(stack)) {
            return false;
        }
        var type = dataComponentTypeField("TOOLTIP_STYLE");
        if (type == null) {
            return false;
        }
        try {
            stack.setData(type, style);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unconditionally set tooltip style.
     */
    public static boolean setTooltipStyle(ItemStack stack, NamespacedKey style) {
        if (stack == null || stack.getType().isAir() || style == null) {
            return false;
        }
        if (!serverSupportsTooltipStyleComponent()) {
            return false;
        }
        var type = dataComponentTypeField("TOOLTIP_STYLE");
        if (type == null) {
            return false;
        }
        try {
            stack.setData(type, style);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true whenever unsetData does not throw, even if the component was never present.
     */
    public static boolean unsetTooltipStyle(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !serverSupportsTooltipStyleComponent()) {
            return false;
        }
        var type = dataComponentTypeField("TOOLTIP_STYLE");
        if (type == null) {
            return false;
        }
        try {
            stack.unsetData(type);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Bukkit's {@link org.bukkit.entity.Player#getInventory()} slot index for a protocol
     * container slot on the <b>player inventory root</b> (main inventory view, NOT chest/panel).
     * <ul>
     *   <li>9–35 → main 9–35 (same index in Bukkit)</li>
     *   <li>36–44 → hotbar 36–44 → Bukkit 0–8</li>
     *   <li>5–8 → armor head … feet → Bukkit 39–36</li>
     *   <li>45 → offhand → Bukkit 40</li>
     * </ul>
     * Crafting output 0, crafting grid 1–4, and anything else are not mapped here ({@code -1}).
     */
    public static int protocolPlayerContainerSlotToBukkit(int protocolSlot) {
        if (protocolSlot < 0) {
            return -1;
        }
        // Hotbar: 36 → 0, 44 → 8.
        if (protocolSlot >= 36 && protocolSlot <= 44) {
            return protocolSlot - 36;
        }
        if (protocolSlot >= 9 && protocolSlot <= 35) {
            return protocolSlot;
        }
        if (protocolSlot >= 5 && protocolSlot <= 8) {
            // Armor runs in reverse: 5 (head) → 39, 8 (feet) → 36.
            return 44 - protocolSlot;
        }
        if (protocolSlot == 45) {
            return 40;
        }
        return -1;
    }

    /**
     * Copies tooltip suppression (item flag and tooltip components) from the authoritative stack
     * into {@code target}, only when both stacks have the same type.
     */
    public static void mergeTooltipSuppressionFromCanonical(ItemStack target, ItemStack canonical) {
        if (target == null
                || canonical == null
                || target.getType().isAir()
                || canonical.getType().isAir()) {
            return;
        }
        // Stacks of different materials are never merged; nothing is copied.
        if (target.getType() != canonical.getType()) {
            return;
        }
        try {
            ItemMeta cm = canonical.getItemMeta();
            // The flag is only ever added to the target, never removed.
            if (cm != null && cm.hasItemFlag(ItemFlag.HIDE_ADDITIONAL_TOOLTIP)) {
                target.editMeta(meta -> {
                    if (!meta.hasItemFlag(ItemFlag.HIDE_ADDITIONAL_TOOLTIP)) {
                        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
                    }
                });
            }
        } catch (Throwable ignored) {
            // best-effort
        }
        var hat = dataComponentTypeField("HIDE_ADDITIONAL_TOOLTIP");
        if (hat != null) {
            try {
                Object v = canonical.getData(hat);
                // Copied only when the target lacks it; a value already on the target wins.
                if (v != null && target.getData(hat) == null) {
                    target.setData(hat, v);
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }
        var td = dataComponentTypeField("TOOLTIP_DISPLAY");
        if (td != null) {
            try {
                Object v = canonical.getData(td);
                if (v != null && target.getData(td) == null) {
                    target.setData(td, v);
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }
    /**
     * Removes {@link DataComponentTypes#CUSTOM_MODEL_DATA} from the stack: Paper
     * {@link ItemMeta#setCustomModelData(Integer)} with {@code null}, then a last
     * {@link ItemStack#unsetData} on the component.
     */
    public static void clearCustomModelDataFromStack(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return;
        }
        try {
            // Fallback path edits a meta snapshot and writes it back if editMeta itself throws.
            stack.editMeta(meta -> meta.setCustomModelData(null));
        } catch (Throwable ignored) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                try {
                    meta.setCustomModelData(null);
                    stack.setItemMeta(meta);
                } catch (Throwable ignored2) {
                    // Fall through to component unset.
                }
            }
        }
        try {
            // Runs even after the meta path succeeds, so the component is unset whichever route
            // cleared it.
            stack.unsetData(DataComponentTypes.CUSTOM_MODEL_DATA);
        } catch (Throwable ignored) {
            // Meta path may have cleared it already.
        }
    }


    /**
     * Build a brand-new ItemStack from a modified copy of {@code original}.
     *
     * <p>This method copies the stack via {@link ItemStack#serializeAsBytes()} /
     * {@link ItemStack#deserializeBytes(byte[])} (or a fresh stack of the same type and amount
     * if that fails), then applies meta edits on the new stack.
     *
     * @param original  the source stack
     * @param modifier  meta edits to apply (e.g. set/clear item model)
     * @return a fresh ItemStack with the original data plus the meta modifications
     */
    public static ItemStack buildWithModifiedMeta(ItemStack original, Consumer<ItemMeta> modifier) {
        ItemStack result;
        try {
            // original must be non-null; there is no null guard here.
            result = ItemStack.deserializeBytes(original.serializeAsBytes());
        } catch (Throwable ignored) {
            // This fallback has only type and amount; the original meta is reapplied only if
            // editMeta below throws.
            result = new ItemStack(original.getType(), original.getAmount());
        }
        try {
            result.editMeta(modifier);
        } catch (Throwable ignored) {
            ItemMeta snapshot = original.getItemMeta();
            if (snapshot != null) {
                // The modifier then runs on a snapshot of the original's meta, not on the
                // result's.
                modifier.accept(snapshot);
                result.setItemMeta(snapshot);
            }
        }
        return result;
    }
}
