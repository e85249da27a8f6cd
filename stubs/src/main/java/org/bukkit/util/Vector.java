// Stand-in for the Bukkit API (org.bukkit.util.Vector): a mutable 3D vector (ProtocolLib refers to it).
package org.bukkit.util;

/**
 * Unlike Bukkit's Vector, has no equals or hashCode, so vectors compare by identity.
 */
public class Vector {
    protected double x;
    protected double y;
    protected double z;

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
