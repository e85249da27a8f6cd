// Stand-in for the Bukkit API (org.bukkit.inventory.meta.components.EquippableComponent).
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

// The mutable meta view of the equippable component (slot and equipment model).
public interface EquippableComponent {
    EquipmentSlot getSlot();

    void setSlot(EquipmentSlot slot);

    NamespacedKey getModel();

    void setModel(NamespacedKey model);
}
