// Stand-in implementation of org.bukkit.entity.ItemFrame.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public class ItemFrameImpl extends EntityImpl implements ItemFrame {
    private ItemStack item;
    private Rotation rotation = Rotation.NONE;
    private boolean fixed;

    public ItemFrameImpl(Location location) {
        super(EntityType.ITEM_FRAME, location);
    }

    @Override
    public ItemStack getItem() {
        return item == null ? new ItemStack(Material.AIR, 0) : item.clone();
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item == null || item.getType().isAir() ? null : item.clone();
        if (this.item != null) {
            this.item.setAmount(1);
        }
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
