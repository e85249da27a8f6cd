// Stand-in implementation of org.bukkit.entity.LivingEntity: an entity with equipment.
package standin;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntityImpl extends EntityImpl implements LivingEntity {
    private final EntityEquipmentImpl equipment = new EntityEquipmentImpl();

    public LivingEntityImpl(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntityImpl(EntityType type, java.util.UUID uuid, Location location) {
        super(type, uuid, location);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return null;
    }
}
