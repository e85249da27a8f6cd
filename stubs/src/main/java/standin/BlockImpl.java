// Stand-in implementation of org.bukkit.block.Block: a view of one position in a WorldImpl (equal by world and position).
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class BlockImpl implements Block {
    private final WorldImpl world;
    private final int x;
    private final int y;
    private final int z;

    public BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getStoredData(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        world.setStoredData(x, y, z, BlockDataImpl.createDefault(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.getStoredData(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        world.setStoredData(x, y, z, ((BlockDataImpl) data).clone());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new BlockImpl(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public BlockState getState() {
        // Always a plain BlockStateImpl, where Bukkit returns state subclasses such as Chest or
        // Sign for blocks with tile entities.
        return new BlockStateImpl(this, world.getStoredData(x, y, z).clone());
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public WorldImpl getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }
}
