// Stand-in implementation of the Bukkit API org.bukkit.inventory.PlayerInventory.
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// 41 Bukkit slots (0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand);
// getItem returns the stored stack (a live view, as in Bukkit).
public class PlayerInventoryImpl implements PlayerInventory {
    public static final int SIZE = 41;
    private static final int STORAGE = 36;
    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private final ItemStack[] slots = new ItemStack[SIZE];
    private int heldSlot;

    @Override
    public int getSize() {
        return SIZE;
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
            if (items[i] == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            while (remaining > 0) {
                int partial = -1;
                for (int s = 0; s < STORAGE && partial < 0; s++) {
                    ItemStack there = getItem(s);
                    if (there != null && there.getAmount() < max && there.isSimilar(item)) {
                        partial = s;
                    }
                }
                if (partial >= 0) {
                    ItemStack there = slots[partial];
                    int moved = Math.min(max - there.getAmount(), remaining);
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                    continue;
                }
                int empty = -1;
                for (int s = 0; s < STORAGE && empty < 0; s++) {
                    if (getItem(s) == null) {
                        empty = s;
                    }
                }
                if (empty < 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(remaining);
                    leftover.put(i, rest);
                    break;
                }
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, remaining));
                slots[empty] = put;
                remaining -= put.getAmount();
            }
        }
        return leftover;
    }

    private ItemStack orAir(int index) {
        ItemStack s = getItem(index);
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(heldSlot);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    /** The player's equipment view of this inventory: copies, AIR when empty (as Bukkit's EntityEquipment). */
    public EntityEquipment asEquipment() {
        PlayerInventoryImpl inv = this;
        return new EntityEquipment() {
            private ItemStack copy(ItemStack s) {
                return s == null ? new ItemStack(Material.AIR, 0) : s.clone();
            }

            @Override
            public ItemStack getHelmet() {
                return copy(inv.getHelmet());
            }

            @Override
            public void setHelmet(ItemStack item) {
                inv.setHelmet(item);
            }

            @Override
            public ItemStack getChestplate() {
                return copy(inv.getChestplate());
            }

            @Override
            public void setChestplate(ItemStack item) {
                inv.setChestplate(item);
            }

            @Override
            public ItemStack getLeggings() {
                return copy(inv.getLeggings());
            }

            @Override
            public void setLeggings(ItemStack item) {
                inv.setLeggings(item);
            }

            @Override
            public ItemStack getBoots() {
                return copy(inv.getBoots());
            }

            @Override
            public void setBoots(ItemStack item) {
                inv.setBoots(item);
            }

            @Override
            public ItemStack getItemInMainHand() {
                return copy(inv.getItem(inv.heldSlot));
            }

            @Override
            public void setItemInMainHand(ItemStack item) {
                inv.setItemInMainHand(item);
            }

            @Override
            public ItemStack getItemInOffHand() {
                return copy(inv.getItem(OFF_HAND));
            }

            @Override
            public void setItemInOffHand(ItemStack item) {
                inv.setItemInOffHand(item);
            }
        };
    }
}
