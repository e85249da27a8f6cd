/*
 * Event object for a furniture break that carries the breaking player, while the FurnitureEvent
 * constructor keeps the furniture and its entity. Listeners flip the flag through setCancelled,
 * and whoever fires the event reads it back through isCancelled.
 */
package net.zenvanor.vortexpacks.api.event;

import net.zenvanor.vortexpacks.api.furniture.Furniture;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A player picks up (breaks) furniture; cancelling it keeps the furniture. */
public class FurnitureBreakEvent extends FurnitureEvent implements Cancellable {

    /**
     * One list for the whole class: getHandlers and the static getHandlerList both return it, as
     * Bukkit expects of every event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Starts false, so the break goes ahead unless some listener cancels it.
     */
    private boolean cancelled;

    public FurnitureBreakEvent(Player player, Furniture furniture, Entity entity) {
        super(furniture, entity);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /** Bukkit registers listeners through this. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
