// Stand-in for the Bukkit API (org.bukkit.util.BlockVector): a vector compared by its integer block coordinates.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(int x, int y, int z) {
        super(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockVector v && v.getBlockX() == getBlockX() && v.getBlockY() == getBlockY() && v.getBlockZ() == getBlockZ();
    }

    @Override
    public int hashCode() {
        return (getBlockX() * 31 + getBlockY()) * 31 + getBlockZ();
    }
}
