// Stand-in for the Bukkit API (org.bukkit.Chunk): a 16x16 column area with its own persistent data.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    World getWorld();

    /** Chunk-relative x and z (0-15), absolute y. */
    Block getBlock(int x, int y, int z);
}
