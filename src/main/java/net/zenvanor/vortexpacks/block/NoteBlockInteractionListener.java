package net.zenvanor.vortexpacks.block;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.yaml.YamlConditional;
import net.zenvanor.vortexpacks.VortexPacks;
import net.zenvanor.vortexpacks.api.block.BlockLoot;
import net.zenvanor.vortexpacks.api.block.BlockManager;
import net.zenvanor.vortexpacks.api.block.PackBlock;
import net.zenvanor.vortexpacks.api.furniture.Furniture;
import net.zenvanor.vortexpacks.api.furniture.FurnitureManager;
import net.zenvanor.vortexpacks.api.item.ItemManager;
import net.zenvanor.vortexpacks.api.item.ItemRegistry;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps custom note blocks as placed (their state shows the custom block): no tuning, note playing or
 * state updates; pistons spare {@code Piston Immune} blocks, explosions {@code Blast Resistant} ones.
 * Breaking one plays its {@code Break Sound} and drops its {@code Loots} instead of the note block.
 */
@Component
@YamlConditional(configuration = VortexPacksConfig.class, path = "Settings.Enable Mechanics")
public class NoteBlockInteractionListener implements Listener {

    @Inject
    private BlockManager blockManager;

    @Inject
    private ItemRegistry itemRegistry;

    @Inject
    private ItemManager itemManager;

    @Inject
    private FurnitureManager furnitureManager;

    @Inject
    private VortexPacks plugin;

    /**
     * Denies the tuning but keeps the item use (placing against the block). A denied block counts as
     * cancelled, so this runs at MONITOR, after FurnitureListener's HIGHEST handler (ignoreCancelled).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (getCustomBlockAt(event.getClickedBlock()) == null) return;
        event.setUseInteractedBlock(Event.Result.DENY);
    }

    /**
     * Nothing drops in creative, or when {@code Best Tools} are set and the main hand holds none of
     * them; otherwise each loot drops by its {@code Chance} (a percent), and a block without
     * {@code Loots} drops its own item. Runs before CustomBlockData forgets the stored id.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        PackBlock customBlock = getCustomBlockAt(block);
        if (customBlock == null) return;
        event.setDropItems(false);
        Location location = block.getLocation();
        if (customBlock.getBreakSound() != null) {
            block.getWorld().playSound(location, customBlock.getBreakSound(), 1.0f, 1.0f);
        }

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        List<String> bestTools = customBlock.getBestTools();
        if (!bestTools.isEmpty() && !bestTools.contains(player.getInventory().getItemInMainHand().getType().name())) return;

        if (customBlock.getLoots().isEmpty()) {
            drop(location, blockManager.createItemStack(customBlock));
            return;
        }
        for (BlockLoot loot : customBlock.getLoots().values()) {
            if (ThreadLocalRandom.current().nextDouble(100) < loot.getChance()) {
                drop(location, createEntryItem(loot.getItem(), player));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNotePlay(NotePlayEvent event) {
        if (getCustomBlockAt(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /** Neighbour updates would recompute the instrument and the powered flag. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (getCustomBlockAt(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /** Not cancellable: keeping the old current keeps the powered flag. */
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

    /** Looks the id up as {@code vp give} does: item, then block, then furniture; null if none. */
    private ItemStack createEntryItem(String id, Player player) {
        PackItem item = itemRegistry.getById(id);
        if (item != null) return itemManager.createItemStack(item, player, null);
        PackBlock block = blockManager.getById(id);
        if (block != null) return blockManager.createItemStack(block);
        Furniture furniture = furnitureManager.getById(id);
        if (furniture != null) return furnitureManager.createItemStack(furniture);
        plugin.getLogger().warning("Unknown loot entry '" + id + "' (checked item, block, furniture)");
        return null;
    }

    private void drop(Location location, ItemStack item) {
        if (item != null) {
            location.getWorld().dropItemNaturally(location, item);
        }
    }

    private PackBlock getCustomBlockAt(Block block) {
        // The type is checked first: physics events are frequent and the lookup reads the block's data.
        return block.getType() == Material.NOTE_BLOCK ? blockManager.getBlockFromNoteblock(block) : null;
    }
}
