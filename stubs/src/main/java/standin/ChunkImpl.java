// Stand-in implementation of org.bukkit.Chunk: a 16x16 column area of a WorldImpl with one shared persistent data container.
package standin;

import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;

public final class ChunkImpl implements Chunk {
    private final WorldImpl world;
    private final int x;
    private final int z;
    private final PersistentDataContainerImpl pdc = new PersistentDataContainerImpl();

    public ChunkImpl(WorldImpl world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public WorldImpl getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int bx, int by, int bz) {
        // Out-of-range bx or bz wrap around (17 gives 1), where Bukkit throws
        // IllegalArgumentException.
        return new BlockImpl(world, (x << 4) | (bx & 15), by, (z << 4) | (bz & 15));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }
}
