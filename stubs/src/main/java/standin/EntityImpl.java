// Stand-in implementation of org.bukkit.entity.Entity: identity, location, persistent data, tags; registered in a WorldImpl.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class EntityImpl implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType type;
    private final UUID uuid;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final PersistentDataContainerImpl pdc = new PersistentDataContainerImpl();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    Location location;
    boolean valid; // set when added to its world
    private boolean invisible;

    public EntityImpl(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    public EntityImpl(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity (same world). For tests. */
    public void teleport(Location to) {
        location = to.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public List<Entity> getPassengers() {
        // Always a new empty list in this stub, whereas Bukkit returns the entity's current
        // passengers.
        return new ArrayList<>();
    }

    @Override
    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
        ((WorldImpl) location.getWorld()).removeEntity(this);
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityImpl e && e.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
