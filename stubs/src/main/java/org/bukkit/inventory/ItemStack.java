// Stand-in for the Bukkit/Paper API (org.bukkit.inventory.ItemStack).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.ItemCodec;
import standin.ItemMetaImpl;

// Material, amount and a meta that also holds the data components; getItemMeta hands out copies and
// serializeAsBytes/deserializeBytes round-trip everything.
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** null when the item has no meta data (nothing set). */
    private ItemMetaImpl meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemCodec.decode(bytes);
    }

    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        return ItemCodec.encode(this);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A fresh copy of the meta on every call; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : ItemMetaImpl.forMaterial(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        if (!(itemMeta instanceof ItemMetaImpl src)) {
            throw new IllegalArgumentException("Unsupported ItemMeta implementation " + itemMeta.getClass().getName());
        }
        ItemMetaImpl copy = ItemMetaImpl.forMaterial(type);
        copy.copyFrom(src);
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) {
            return false;
        }
        consumer.accept(m);
        return setItemMeta(m);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        // Only values set through setData are seen; Paper also returns the item type's default
        // component values, such as a default max stack size.
        return meta == null ? null : (T) meta.componentValue(type);
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        if (this.type.isAir()) {
            throw new IllegalStateException("Cannot set data components on an empty ItemStack");
        }
        ItemMetaImpl m = meta != null ? meta : ItemMetaImpl.forMaterial(this.type);
        m.setComponent(type, value);
        meta = m;
    }

    /** Back to the prototype value; the stand-in has no prototype values, so the component is removed. */
    public void resetData(DataComponentType type) {
        unsetData(type);
    }

    /**
     * Also just deletes the stored value, so it matches resetData here; Paper marks the component
     * removed against the type's default.
     */
    public void unsetData(DataComponentType type) {
        if (meta != null) {
            meta.removeComponent(type);
            if (meta.isEmpty()) {
                meta = null;
            }
        }
    }

    /**
     * No equals or hashCode override exists here, so equals is identity; Bukkit's equals compares
     * amount plus isSimilar.
     */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMetaImpl metaOrNull() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
