// Stand-in implementation of the Bukkit API org.bukkit.inventory.EntityEquipment (non-player living entities).
package standin;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

// Getters return copies (AIR when empty), setters store copies.
public class EntityEquipmentImpl implements EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    private ItemStack get(EquipmentSlot slot) {
        ItemStack s = slots.get(slot);
        return s == null ? new ItemStack(Material.AIR, 0) : s.clone();
    }

    private void set(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            slots.remove(slot);
        } else {
            slots.put(slot, item.clone());
        }
    }

    @Override
    public ItemStack getHelmet() {
        return get(EquipmentSlot.HEAD);
    }

    @Override
    public void setHelmet(ItemStack item) {
        set(EquipmentSlot.HEAD, item);
    }

    @Override
    public ItemStack getChestplate() {
        return get(EquipmentSlot.CHEST);
    }

    @Override
    public void setChestplate(ItemStack item) {
        set(EquipmentSlot.CHEST, item);
    }

    @Override
    public ItemStack getLeggings() {
        return get(EquipmentSlot.LEGS);
    }

    @Override
    public void setLeggings(ItemStack item) {
        set(EquipmentSlot.LEGS, item);
    }

    @Override
    public ItemStack getBoots() {
        return get(EquipmentSlot.FEET);
    }

    @Override
    public void setBoots(ItemStack item) {
        set(EquipmentSlot.FEET, item);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return get(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        set(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return get(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        set(EquipmentSlot.OFF_HAND, item);
    }
}
