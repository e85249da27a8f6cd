// Stand-in implementation of org.bukkit.inventory.meta.LeatherArmorMeta (leather armour and leather horse armour).
package standin;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class LeatherArmorMetaImpl extends ItemMetaImpl implements LeatherArmorMeta {
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }
}
