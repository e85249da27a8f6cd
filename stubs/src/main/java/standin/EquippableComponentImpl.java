// Stand-in implementation of the Bukkit API org.bukkit.inventory.meta.components.EquippableComponent.
package standin;

import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.components.EquippableComponent;

// Mutable (meta hands out copies); public with public methods: the plug-in calls setModel/setSlot reflectively.
public final class EquippableComponentImpl implements EquippableComponent {
    private EquipmentSlot slot;
    private NamespacedKey model;

    public EquippableComponentImpl(EquipmentSlot slot, NamespacedKey model) {
        this.slot = slot;
        this.model = model;
    }

    /** What ItemMeta#getEquippable hands out when none is set (as CraftBukkit: slot HEAD, no model). */
    public static EquippableComponentImpl defaults() {
        return new EquippableComponentImpl(EquipmentSlot.HEAD, null);
    }

    public EquippableComponentImpl copy() {
        return new EquippableComponentImpl(slot, model);
    }

    @Override
    public EquipmentSlot getSlot() {
        return slot;
    }

    @Override
    public void setSlot(EquipmentSlot slot) {
        this.slot = slot;
    }

    @Override
    public NamespacedKey getModel() {
        return model;
    }

    @Override
    public void setModel(NamespacedKey model) {
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EquippableComponentImpl e && e.slot == slot && Objects.equals(e.model, model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slot, model);
    }
}
