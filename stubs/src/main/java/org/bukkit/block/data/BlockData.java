// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): the state data of a block.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
}
