// Stand-in for the Bukkit API (org.bukkit.entity.ItemFrame).
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    /** A copy of the displayed item (AIR when empty). */
    ItemStack getItem();

    void setItem(ItemStack item);

    Rotation getRotation();

    void setRotation(Rotation rotation);

    boolean isFixed();

    void setFixed(boolean fixed);
}
