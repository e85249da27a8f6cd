// Stand-in implementation of org.bukkit.entity.Interaction (default box 1x1).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

public class InteractionImpl extends EntityImpl implements Interaction {
    private float width = 1f;
    private float height = 1f;

    public InteractionImpl(Location location) {
        super(EntityType.INTERACTION, location);
    }

    @Override
    public float getInteractionWidth() {
        return width;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public float getInteractionHeight() {
        return height;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }
}
