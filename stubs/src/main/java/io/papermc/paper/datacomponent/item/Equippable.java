// Stand-in for the Paper API (io.papermc.paper.datacomponent.item.Equippable): the immutable equippable component.
package io.papermc.paper.datacomponent.item;

import net.kyori.adventure.key.Key;
import org.bukkit.inventory.EquipmentSlot;

public interface Equippable {
    static Builder equippable(EquipmentSlot slot) {
        return new standin.EquippableImpl.BuilderImpl(slot, null);
    }

    EquipmentSlot slot();

    /** The equipment asset id, or null. */
    Key assetId();

    Builder toBuilder();

    interface Builder {
        Builder assetId(Key assetId);

        Equippable build();
    }
}
