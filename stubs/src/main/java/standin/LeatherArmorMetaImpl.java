// Stand-in implementation of org.bukkit.inventory.meta.LeatherArmorMeta (leather armour and leather horse armour).
package standin;

import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class LeatherArmorMetaImpl extends ItemMetaImpl implements LeatherArmorMeta {
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    Color color;

    @Override
    public void copyFrom(ItemMetaImpl src) {
        super.copyFrom(src);
        if (src instanceof LeatherArmorMetaImpl l) {
            color = l.color;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && color == null;
    }

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public LeatherArmorMetaImpl clone() {
        return (LeatherArmorMetaImpl) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((LeatherArmorMetaImpl) o).color, color);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return color == null ? super.toString() : super.toString() + "[color=" + color + "]";
    }
}
