// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): damage from another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Simplified constructors; shares EntityDamageEvent's handlers.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        this(damager, damagee, DamageCause.ENTITY_ATTACK, 1.0);
    }

    public Entity getDamager() {
        return damager;
    }
}
