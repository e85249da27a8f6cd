// Stand-in implementation of org.bukkit.entity.Interaction (the box size is not kept: nothing reads it).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

public class InteractionImpl extends EntityImpl implements Interaction {
    public InteractionImpl(Location location) {
        super(EntityType.INTERACTION, location);
    }

    @Override
    public void setInteractionWidth(float width) {
    }

    @Override
    public void setInteractionHeight(float height) {
    }
}
