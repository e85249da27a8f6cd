// Stand-in for the Bukkit API (org.bukkit.entity.Interaction): an invisible hit box entity.
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    void setInteractionHeight(float height);
}
