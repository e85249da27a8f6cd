// Stand-in for the Bukkit API (org.bukkit.entity.Item): a dropped item entity.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
