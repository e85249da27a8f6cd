package net.zenvanor.vortexpacks.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jeff_media.customblockdata.CustomBlockData;

import net.zenvanor.vortexpacks.TestServer;
import net.zenvanor.vortexpacks.api.VortexPacksApi;
import net.zenvanor.vortexpacks.api.furniture.FurnitureMechanic;
import net.zenvanor.vortexpacks.block.BlockListener;
import net.zenvanor.vortexpacks.block.CreativePickBlockListener;
import net.zenvanor.vortexpacks.block.NoteBlockInteractionListener;
import net.zenvanor.vortexpacks.furniture.FurnitureListener;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The plug-in's config classes as the plug-in loads them at enable on the stand-in server. */
class ConfigLoadingTest {

    private static final String TOOLS = """
            ruby_sword:
              Item:
                Material: DIAMOND_SWORD
                Name: "<red>Ruby Sword"
                Lore:
                  - "<gray>Sharp"
                Custom Model Data: 7
            plain_gem:
              Notes: keep me
              Item:
                Material: DIAMOND_SWORD
            """;

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() throws IOException {
        server = TestServer.start(dir, Map.of(
                "config.yml", "# my own note\nSettings:\n  Enable Pack Management: false\n  Enable Mechanics: false\n",
                "Items/tools.yml", TOOLS,
                "Furniture/chairs.yml", """
                        oak_chair:
                          Mechanics:
                            Barrier: true
                            Barriers:
                              first: {X: 0, Y: 0, Z: 0}
                              second: {X: 1, Y: 0, Z: -1}
                            Limited Placing:
                              Floor: true
                              Type: ALLOW
                              Block Types: [STONE]
                            Allowed Rotations: [NORTH, SOUTH]
                        stool:
                          Mechanics:
                            Barriers:
                              - {x: 0, y: 1, z: 0}
                        """));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void existingConfigKeepsUserValuesAndGetsTheMissingKeys() throws IOException {
        Path file = server.dataFolder.toPath().resolve("config.yml");
        Map<String, Object> settings = section(yaml(file), "Settings");
        assertEquals(false, settings.get("Enable Mechanics"));
        assertEquals("Packs", settings.get("Pack Directory"));
        String text = Files.readString(file);
        assertTrue(text.contains("# my own note"), text);
        assertTrue(text.contains("# ProtocolLib listener: converts between custom_model_data"), text);
    }

    @Test
    void itemSectionBindsToTheItemStack() {
        PackItemImpl item = (PackItemImpl) VortexPacksApi.getItemRegistry().getById("ruby_sword");
        ItemMeta meta = item.getItem().getItemMeta();
        assertEquals(Material.DIAMOND_SWORD, item.getItem().getType());
        assertEquals("Ruby Sword", TestServer.plain(meta.displayName()));
        assertEquals(List.of("Sharp"), meta.lore().stream().map(TestServer::plain).toList());
        assertEquals(7, meta.getCustomModelData());
    }

    @Test
    void furnitureMechanicsBindBarriersPlacingAndRotations() {
        FurnitureMechanic chair = VortexPacksApi.getFurnitureManager().getById("oak_chair").getMechanics();
        assertEquals(List.of(List.of(0.0, 0.0, 0.0), List.of(1.0, 0.0, -1.0)), offsets(chair));
        assertTrue(chair.isBarrier());
        assertTrue(chair.getLimitedPlacing().isFloor());
        assertEquals("ALLOW", chair.getLimitedPlacing().getType());
        assertEquals(List.of("STONE"), chair.getLimitedPlacing().getBlockTypes());
        assertEquals(List.of("NORTH", "SOUTH"), chair.getRotation().getAllowedRotations());
        // Oraxen's own shape: a list with lower-case keys
        assertEquals(List.of(List.of(0.0, 1.0, 0.0)), offsets(VortexPacksApi.getFurnitureManager().getById("stool").getMechanics()));
    }

    @Test
    void mechanicsOffLeavesTheMechanicsListenersOut() {
        // The last one is CustomBlockData's own listener (package-private).
        Set<String> mechanics = Set.of(BlockListener.class.getName(), NoteBlockInteractionListener.class.getName(),
                CreativePickBlockListener.class.getName(), FurnitureListener.class.getName(),
                CustomBlockData.class.getPackageName() + ".BlockDataListener");
        assertTrue(server.listeners().stream().map(Class::getName).noneMatch(mechanics::contains), server.listeners().toString());
        assertFalse(server.logged("Registered BlockListener"));
        assertTrue(server.logged("Registered PackJoinListener"));
    }

    @Test
    void assignedModelDataIsWrittenBackToTheItemsOwnFile() throws IOException {
        Map<String, Object> file = yaml(server.dataFolder.toPath().resolve("Items/tools.yml"));
        Map<String, Object> gem = section(file, "plain_gem");
        assertEquals(1, section(gem, "Item").get("Custom Model Data"));
        assertEquals("keep me", gem.get("Notes"));
        assertEquals(new Yaml().<Map<String, Object>>load(TOOLS).get("ruby_sword"), file.get("ruby_sword"));
    }

    private static List<List<Double>> offsets(FurnitureMechanic mechanic) {
        return mechanic.getBarriers().stream().map(b -> List.of(b.getXOffset(), b.getYOffset(), b.getZOffset())).toList();
    }

    private static Map<String, Object> yaml(Path file) throws IOException {
        return new Yaml().load(Files.readString(file));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }
}
