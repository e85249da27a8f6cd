// Stand-in implementation of the Paper API io.papermc.paper.datacomponent.item.Equippable and its builder.
package standin;

import io.papermc.paper.datacomponent.item.Equippable;
import net.kyori.adventure.key.Key;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

// Immutable; public with public methods: the plug-in calls toBuilder/assetId/build reflectively.
public final class EquippableImpl implements Equippable {
    /**
     * Only the slot and asset id are kept; Paper's Equippable also carries the equip sound, camera
     * overlay, allowed entities and its dispensable, swappable and damage-on-hurt flags, which
     * this stub drops.
     */
    private final EquipmentSlot slot;
    private final NamespacedKey assetId;

    public EquippableImpl(EquipmentSlot slot, NamespacedKey assetId) {
        this.slot = slot;
        this.assetId = assetId;
    }

    static NamespacedKey toNamespacedKey(Key key) {
        if (key == null || key instanceof NamespacedKey) {
            return (NamespacedKey) key;
        }
        return new NamespacedKey(key.namespace(), key.value());
    }

    @Override
    public EquipmentSlot slot() {
        return slot;
    }

    @Override
    public NamespacedKey assetId() {
        return assetId;
    }

    @Override
    public BuilderImpl toBuilder() {
        return new BuilderImpl(slot, assetId);
    }

    public static final class BuilderImpl implements Equippable.Builder {
        private final EquipmentSlot slot;
        private NamespacedKey assetId;

        public BuilderImpl(EquipmentSlot slot, NamespacedKey assetId) {
            this.slot = slot;
            this.assetId = assetId;
        }

        @Override
        public BuilderImpl assetId(Key assetId) {
            this.assetId = toNamespacedKey(assetId);
            return this;
        }

        @Override
        public EquippableImpl build() {
            return new EquippableImpl(slot, assetId);
        }
    }
}
