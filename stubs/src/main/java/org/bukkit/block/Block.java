// Stand-in for the Bukkit API (org.bukkit.block.Block): a view of one block position in a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    /** Sets the type and resets the block data to the type's default. */
    void setType(Material type);

    /** A copy of the block's data. */
    BlockData getBlockData();

    void setBlockData(BlockData data);

    Block getRelative(BlockFace face);

    BlockState getState();

    Location getLocation();

    World getWorld();

    Chunk getChunk();

    int getX();

    int getY();

    int getZ();
}
