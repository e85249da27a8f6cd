// Stand-in for the Bukkit API (org.bukkit.block.BlockFace): directions with their block offsets.
package org.bukkit.block;

public enum BlockFace {
    NORTH(0, 0, -1), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
