// Stand-in implementation of the Bukkit API org.bukkit.World.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Block storage (AIR unless set), chunks with persistent data, an entity registry, recorded sounds and drops.
public class WorldImpl implements World {
    private static final BlockDataImpl AIR = new BlockDataImpl(Material.AIR);

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid;
    private final Map<Pos, BlockDataImpl> blocks = new HashMap<>();
    private final Map<Long, ChunkImpl> chunks = new HashMap<>();
    private final Map<UUID, EntityImpl> entities = new LinkedHashMap<>();
    private final List<String> playedSounds = new ArrayList<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public WorldImpl(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("standin-world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- blocks and chunks

    /** The stored data at a position (not a copy; AIR when nothing was set). */
    BlockDataImpl getStoredData(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), AIR);
    }

    void setStoredData(int x, int y, int z, BlockDataImpl data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(new Pos(x, y, z));
        } else {
            blocks.put(new Pos(x, y, z), data);
        }
    }

    @Override
    public BlockImpl getBlockAt(int x, int y, int z) {
        return new BlockImpl(this, x, y, z);
    }

    public ChunkImpl getChunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), k -> new ChunkImpl(this, chunkX, chunkZ));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    // ---- entities

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (EntityImpl e : entities.values()) {
            if (e instanceof Player p) {
                players.add(p);
            }
        }
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (EntityImpl e : entities.values()) {
            Location l = e.location;
            // This tests only each entity's position against the half-sizes, where Bukkit checks
            // whether entity bounding boxes overlap the box.
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> T createEntity(Location location, Class<T> type) {
        // Every class but ItemFrame gets an InteractionImpl, and type.cast throws
        // ClassCastException when that is not an instance of the class; Bukkit creates an entity
        // of the requested class.
        return type.cast(type == ItemFrame.class ? new ItemFrameImpl(location) : new InteractionImpl(location));
    }

    /** Adds a created (or joining) entity to this world; it becomes valid and can be looked up. */
    @Override
    public <T extends Entity> T addEntity(T entity) {
        EntityImpl impl = (EntityImpl) entity;
        impl.valid = true;
        entities.put(impl.getUniqueId(), impl);
        return entity;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = createEntity(location, type);
        function.accept(entity);
        return addEntity(entity);
    }

    /** Spawns a living entity of the type. For tests. */
    public LivingEntityImpl spawnEntity(Location location, EntityType type) {
        return addEntity(new LivingEntityImpl(type, location));
    }

    void removeEntity(EntityImpl entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
        return addEntity(new DroppedItemImpl(location, item));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Both overloads only record the name; location, category, volume and pitch are ignored,
        // and no player is sent the sound as on a server.
        playedSounds.add(sound);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        playedSounds.add(sound);
    }

    /** Every sound name played in this world, in order. */
    public List<String> getPlayedSounds() {
        return playedSounds;
    }

    /** Copies of every stack dropped with dropItemNaturally, in order. */
    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }
}
