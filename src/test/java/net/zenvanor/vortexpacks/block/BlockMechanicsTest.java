package net.zenvanor.vortexpacks.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Map;

import com.jeff_media.customblockdata.CustomBlockData;

import net.zenvanor.vortexpacks.TestServer;
import net.zenvanor.vortexpacks.api.VortexPacksApi;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlayerImpl;

class BlockMechanicsTest {

    private static TestServer test;
    private static PlayerImpl player;
    private static int nextX;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        test = TestServer.startWithoutPacks(dir, Map.of("Blocks/blocks.yml", """
                ruby_block:
                  Note Block State:
                    Instrument: BELL
                    Note: 3
                    Powered: false
                  Item:
                    Material: NOTE_BLOCK
                    Name: Ruby Block
                """));
        player = test.join("builder");
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /** As the server does: the block is set from the item, then BlockPlaceEvent is fired. */
    private static Block placeRubyBlock() {
        test.run(player, "vp block ruby_block");
        ItemStack item = player.getInventory().getItemInMainHand();
        Block block = test.server.getMainWorld().getBlockAt(nextX++, 64, 0);
        Block against = block.getRelative(BlockFace.DOWN);
        against.setType(Material.STONE);
        var replaced = block.getState();
        block.setType(item.getType());
        Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(block, replaced, against, item, player, true, EquipmentSlot.HAND));
        return block;
    }

    private static String storedId(Block block) {
        return new CustomBlockData(block, test.plugin).get(new NamespacedKey(test.plugin, "block_id"), PersistentDataType.STRING);
    }

    @Test
    void placedCustomBlockGetsItsStateAndIdAndRightClickDoesNotTuneIt() {
        Block block = placeRubyBlock();
        test.server.tick(2); // CustomBlockData's dirty-block task runs; the stored id stays

        NoteBlock data = (NoteBlock) block.getBlockData();
        assertEquals(Instrument.BELL, data.getInstrument());
        assertEquals(3, data.getNote().getId());
        assertEquals("ruby_block", storedId(block));
        assertSame(VortexPacksApi.getBlockManager().getById("ruby_block"), VortexPacksApi.getBlockManager().getBlockFromNoteblock(block));

        PlayerInteractEvent click = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP);
        Bukkit.getPluginManager().callEvent(click);
        assertEquals(Event.Result.DENY, click.useInteractedBlock());
        assertNotEquals(Event.Result.DENY, click.useItemInHand());
    }

    @Test
    void breakingACustomBlockClearsItsStoredId() {
        Block block = placeRubyBlock();

        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(block, player));
        block.setType(Material.AIR);

        assertNull(storedId(block));
    }

    @Test
    void creativePickBlockGivesTheCustomBlockItem() {
        Block block = placeRubyBlock();
        player.setGameMode(GameMode.CREATIVE);
        player.setTargetBlock(block);
        try {
            InventoryCreativeEvent event = new InventoryCreativeEvent(player, new ItemStack(Material.NOTE_BLOCK));
            Bukkit.getPluginManager().callEvent(event);

            assertEquals("ruby_block", TestServer.pdc(event.getCursor(), "block_id"));
        } finally {
            player.setGameMode(GameMode.SURVIVAL);
            player.setTargetBlock(null);
        }
    }
}
