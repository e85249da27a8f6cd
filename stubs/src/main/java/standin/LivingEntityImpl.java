// Stand-in implementation of org.bukkit.entity.LivingEntity: an entity with equipment.
package standin;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntityImpl extends EntityImpl implements LivingEntity {
    /** A player's inventory; other living entities keep their equipment in it too. */
    final PlayerInventoryImpl inventory = new PlayerInventoryImpl();

    public LivingEntityImpl(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntityImpl(EntityType type, java.util.UUID uuid, Location location) {
        super(type, uuid, location);
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipmentImpl(inventory);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return null;
    }
}
