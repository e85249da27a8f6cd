// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): damage from another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Simplified constructor; shares EntityDamageEvent's handlers. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
