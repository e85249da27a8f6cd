// Stand-in for the Bukkit/Paper API (org.bukkit.World): blocks, chunks, entities, sounds of one world.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T createEntity(Location location, Class<T> type);

    <T extends Entity> T addEntity(T entity);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    /**
     * Lacks Bukkit's CUSTOM environment, leaving only these three values.
     */
    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
