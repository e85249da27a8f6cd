// Stand-in for the Bukkit API (org.bukkit.inventory.meta.LeatherArmorMeta): dye colour of leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    /** The dye colour, or the default leather colour (0xA06540) when undyed. */
    Color getColor();

    /** null resets to the default colour. */
    void setColor(Color color);
}
