package net.zenvanor.vortexpacks.block;

import java.util.List;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.yaml.YamlConditional;
import net.zenvanor.vortexpacks.api.block.BlockManager;
import net.zenvanor.vortexpacks.api.block.PackBlock;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Keeps custom note blocks as they were placed: their note-block state shows the custom block, so
 * vanilla must not change it.
 * <ul>
 *     <li>right-click tuning and note playing are stopped;</li>
 *     <li>neighbour and redstone updates do not change the state;</li>
 *     <li>pistons do not move blocks that are {@code Piston Immune};</li>
 *     <li>explosions do not destroy blocks that are {@code Blast Resistant}.</li>
 * </ul>
 * The same instance is registered whether or not Paper already disables note-block interaction;
 * denying the right-click again is harmless then. A block counts as custom when
 * {@link BlockManager#getBlockFromNoteblock(Block)} resolves it.
 */
@Component
@YamlConditional(configuration = VortexPacksConfig.class, path = "Settings.Enable Mechanics")
public class NoteBlockInteractionListener implements Listener {

    @Inject
    private BlockManager blockManager;

    /**
     * Denies use of the block (the tuning) but keeps the item use, so blocks can still be placed
     * against a custom note block. For this event a denied block counts as cancelled, so it runs
     * at MONITOR: after FurnitureListener's HIGHEST handler (ignoreCancelled), which must still
     * see the click to place furniture against the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (getCustomBlockAt(event.getClickedBlock()) == null) return;
        event.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNotePlay(NotePlayEvent event) {
        if (getCustomBlockAt(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Neighbour updates would recompute the instrument (block below) and the powered flag.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (getCustomBlockAt(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * This event cannot be cancelled; keeping the old current leaves the block unpowered or powered
     * as it was.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        if (getCustomBlockAt(event.getBlock()) != null) {
            event.setNewCurrent(event.getOldCurrent());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (movesPistonImmuneBlock(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (movesPistonImmuneBlock(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        removeBlastResistant(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        removeBlastResistant(event.blockList());
    }

    private boolean movesPistonImmuneBlock(List<Block> blocks) {
        for (Block block : blocks) {
            PackBlock customBlock = getCustomBlockAt(block);
            if (customBlock != null && customBlock.isPistonImmune()) {
                return true;
            }
        }
        return false;
    }

    private void removeBlastResistant(List<Block> blocks) {
        // The list is the event's own, so removed blocks are neither destroyed nor dropped.
        blocks.removeIf(block -> {
            PackBlock customBlock = getCustomBlockAt(block);
            return customBlock != null && customBlock.isBlastResistant();
        });
    }

    private PackBlock getCustomBlockAt(Block block) {
        // The type is checked first because physics events are frequent and the lookup reads the
        // block's data container.
        if (blockManager == null || block == null) return null;
        if (block.getType() != Material.NOTE_BLOCK) return null;
        return blockManager.getBlockFromNoteblock(block);
    }

    public void setBlockManager(BlockManager blockManager) {
        this.blockManager = blockManager;
    }
}
