// Stand-in for the Bukkit/Paper API (org.bukkit.entity.Entity): the entity members the plug-in and ProtocolLib call.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    EntityType getType();

    int getEntityId();

    UUID getUniqueId();

    /** A copy of the entity's location. */
    Location getLocation();

    World getWorld();

    List<Entity> getPassengers();

    Set<String> getScoreboardTags();

    /** False once removed (or before it was added to a world). */
    boolean isValid();

    void remove();

    boolean isInvisible();

    void setInvisible(boolean invisible);
}
