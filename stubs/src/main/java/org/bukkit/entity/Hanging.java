// Stand-in for the Bukkit API (org.bukkit.entity.Hanging).
package org.bukkit.entity;

public interface Hanging extends Entity {
}
