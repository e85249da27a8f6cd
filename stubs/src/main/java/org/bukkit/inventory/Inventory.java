// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): slot storage with stacking addItem.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The stack in the slot (a live view), or null when the slot is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Stacks into similar stacks, then empty slots, up to the max stack size; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
