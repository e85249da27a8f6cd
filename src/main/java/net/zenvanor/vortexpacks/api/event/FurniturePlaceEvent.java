package net.zenvanor.vortexpacks.api.event;

import net.zenvanor.vortexpacks.api.furniture.Furniture;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Called when a player has placed custom furniture. Cancelling it removes the placed furniture
 * again.
 */
public class FurniturePlaceEvent extends FurnitureEvent implements Cancellable {

    /**
     * One list shared by all instances, so listeners registered for this event type see every
     * firing.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Starts false, so the event is not cancelled until a listener calls setCancelled(true).
     */
    private boolean cancelled;

    public FurniturePlaceEvent(Player player, Furniture furniture, Entity entity) {
        super(furniture, entity);
        this.player = player;
    }

    /**
     * @return The player who placed the furniture.
     */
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

    /**
     * Bukkit's event system calls this static method to register listeners; it must return the
     * same list as getHandlers().
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
