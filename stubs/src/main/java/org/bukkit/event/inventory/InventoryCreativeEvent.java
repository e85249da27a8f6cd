// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCreativeEvent): a creative inventory action.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Simplified: no inventory view, only the player and the item on the cursor.
 */
public class InventoryCreativeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity whoClicked;
    private ItemStack cursor;
    private boolean cancelled;

    /**
     * Extends Event directly, while Bukkit derives it from InventoryClickEvent with its slot,
     * click type and view.
     */
    public InventoryCreativeEvent(HumanEntity whoClicked, ItemStack cursor) {
        this.whoClicked = whoClicked;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item;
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
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
