// Stand-in implementation of org.bukkit.entity.Item: a dropped item entity holding a copy of its stack.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class DroppedItemImpl extends EntityImpl implements Item {
    private ItemStack stack;

    public DroppedItemImpl(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
