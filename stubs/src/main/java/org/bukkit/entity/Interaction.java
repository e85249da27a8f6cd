// Stand-in for the Bukkit API (org.bukkit.entity.Interaction): an invisible hit box entity.
package org.bukkit.entity;

public interface Interaction extends Entity {
    float getInteractionWidth();

    void setInteractionWidth(float width);

    float getInteractionHeight();

    void setInteractionHeight(float height);
}
