// Stand-in for the Bukkit API (org.bukkit.block.BlockState): a snapshot of a block (CustomBlockData reads it).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();

    Material getType();
}
