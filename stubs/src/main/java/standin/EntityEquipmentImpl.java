// Stand-in implementation of the Bukkit API org.bukkit.inventory.EntityEquipment (any living entity's).
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

// A view of the entity's inventory slots (36 boots .. 39 helmet, 40 off hand, 0 main hand);
// getters return copies (AIR when empty).
public class EntityEquipmentImpl implements EntityEquipment {
    private final PlayerInventoryImpl inventory;

    EntityEquipmentImpl(PlayerInventoryImpl inventory) {
        this.inventory = inventory;
    }

    private ItemStack get(int slot) {
        ItemStack s = inventory.getItem(slot);
        return s == null ? new ItemStack(Material.AIR, 0) : s.clone();
    }

    @Override
    public ItemStack getHelmet() {
        return get(39);
    }

    @Override
    public void setHelmet(ItemStack item) {
        inventory.setItem(39, item);
    }

    @Override
    public ItemStack getChestplate() {
        return get(38);
    }

    @Override
    public ItemStack getLeggings() {
        return get(37);
    }

    @Override
    public ItemStack getBoots() {
        return get(36);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return get(0);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return get(40);
    }
}
