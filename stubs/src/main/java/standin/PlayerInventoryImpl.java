// Stand-in implementation of the Bukkit API org.bukkit.inventory.PlayerInventory.
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// 41 Bukkit slots (0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand), the main
// hand is slot 0; getItem returns the stored stack (a live view, as in Bukkit).
public class PlayerInventoryImpl implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) { // similar stacks first, then empty slots (storage 0-35 only)
                for (int s = 0; s < 36 && remaining > 0; s++) {
                    ItemStack there = getItem(s);
                    if (pass == 0 ? there != null && there.getAmount() < max && there.isSimilar(item) : there == null) {
                        if (there == null) {
                            there = slots[s] = item.clone();
                            there.setAmount(0);
                        }
                        int moved = Math.min(max - there.getAmount(), remaining);
                        there.setAmount(there.getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here, whereas Bukkit uses the selected hotbar slot; an
        // empty hand gives a new AIR stack.
        ItemStack s = getItem(0);
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
