/*
 * Starts one server with items, a block, furniture, an armor set and a glyph, then calls the
 * packet-side helpers directly on what the plug-in loaded: the item model cache, the glyph tag
 * translator and the per-player protocol cache. Each test builds its own cache or version cache
 * rather than reaching into a running listener, so results depend only on the loaded registries
 * and the protocol numbers passed in. The rebuild test instead reads the server log, where the
 * plug-in reports each rebuild of its own cache.
 */
package net.zenvanor.vortexpacks.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.zenvanor.vortexpacks.TestServer;
import net.zenvanor.vortexpacks.api.VortexPacksApi;
import net.zenvanor.vortexpacks.config.PackBlockImpl;
import net.zenvanor.vortexpacks.config.PackItemImpl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlayerImpl;

/** The packet listener's pure rules (jobs.md §4) on the content the plug-in loaded. */
class PacketRulesTest {

    /**
     * Each item forms its item_model key a different way: ruby names a model in the plug-in
     * namespace, sapphire gives only a texture in another namespace, and opal a model object whose
     * model field carries a third; stick has no Pack section, and cloak and steel share one
     * colour.
     */
    static final Map<String, String> CONTENT = Map.of(
            "Items/things.yml", """
                    ruby:
                      Item:
                        Material: PAPER
                        Custom Model Data: 1001
                      Pack:
                        Model: vortexpacks:item/ruby
                    sapphire:
                      Item:
                        Material: PAPER
                      Pack:
                        Textures: [mypack:item/sapphire]
                    opal:
                      Item:
                        Material: PAPER
                      Pack:
                        Model:
                          type: model
                          model: gemsmod:item/opal
                    cloak:
                      Item:
                        Material: LEATHER_CHESTPLATE
                      Color: {R: 10, G: 20, B: 30}
                      Pack:
                        Layer 1 Texture: vortexpacks:armor/cloak_layer_1
                    stick:
                      Item:
                        Material: STICK
                    """,
            "Blocks/ores.yml", """
                    ruby_ore:
                      Item:
                        Material: NOTE_BLOCK
                    """,
            "Furniture/chairs.yml", """
                    chair:
                      Item:
                        Material: PAPER
                      Pack:
                        Model: vortexpacks:furniture/chair
                        Custom Model Data: 2001
                    """,
            "Armors/steel.yml", """
                    steel:
                      Base Item: LEATHER_CHESTPLATE
                      Color: {R: 10, G: 20, B: 30}
                    """,
            "Glyphs/icons.yml", """
                    heart:
                      Character: "\\uE100"
                    """);

    /**
     * Both Color sections' R 10, G 20, B 30 packed as 0x0A, 0x14, 0x1E, the integer form the armor
     * lookups take.
     */
    static final int RGB = 0x0A141E;

    @TempDir
    static Path dir;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.startWithoutPacks(dir, CONTENT);
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    @Test
    void itemModelCacheIndexesTheLoadedItemsBlocksFurnitureAndDyes() {
        // A fresh cache built from the registries passed in, so the assertions do not depend on
        // when the plug-in rebuilt its own.
        ItemModelCache cache = new ItemModelCache();
        cache.buildCache(VortexPacksApi.getItemRegistry().getAllItems(), VortexPacksApi.getBlockManager(),
                VortexPacksApi.getArmorManager(), VortexPacksApi.getFurnitureManager());

        // Items with pack data by item_model key (namespace from the id, model or first texture) and by material +
        // model data (assigned ones included).
        assertEquals("ruby", cache.getByItemModel(NamespacedKey.fromString("vortexpacks:ruby")).getId());
        assertEquals("sapphire", cache.getByItemModel(NamespacedKey.fromString("mypack:sapphire")).getId());
        assertEquals("opal", cache.getByItemModel(NamespacedKey.fromString("gemsmod:opal")).getId());
        assertEquals("ruby", cache.getByMaterialAndModelData(Material.PAPER, 1001).getId());
        // sapphire sets no model data, so the test asks the item for the value it resolves to and
        // expects the cache to be indexed under that value.
        int sapphireCmd = PackItemImpl.resolveCustomModelData(VortexPacksApi.getItemRegistry().getById("sapphire"));
        assertEquals("sapphire", cache.getByMaterialAndModelData(Material.PAPER, sapphireCmd).getId());
        int stickCmd = PackItemImpl.resolveCustomModelData(VortexPacksApi.getItemRegistry().getById("stick"));
        // stick also resolves some model data, but it has no pack data, so nothing is indexed
        // under its material and value.
        assertNull(cache.getByMaterialAndModelData(Material.STICK, stickCmd));

        // Blocks use the same material-plus-model-data key, here a note block and the value the
        // block resolves to.
        int oreCmd = PackBlockImpl.resolveCustomModelData(VortexPacksApi.getBlockManager().getById("ruby_ore"));
        assertEquals("ruby_ore", cache.getBlockIdByMaterialAndModelData(Material.NOTE_BLOCK, oreCmd));

        // Furniture is indexed both ways: from material and model data to its item_model key, and
        // from that key back to 2001.
        assertEquals(NamespacedKey.fromString("vortexpacks:chair"), cache.getFurnitureItemModelByMaterialAndModelData(Material.PAPER, 2001));
        assertEquals(2001, cache.getFurnitureCmdByItemModel(NamespacedKey.fromString("vortexpacks:chair")));

        // A leather pack item keeps its dye over an armor set of the same colour; the set's other pieces map to it.
        assertEquals("cloak", cache.getArmorIdByMaterialAndColor(Material.LEATHER_CHESTPLATE, RGB));
        // The boots query sets a full alpha byte on top of the colour and is still expected to
        // find steel; cloak is only a chestplate, so for boots the set owns the colour.
        assertEquals("steel", cache.getArmorIdByMaterialAndColor(Material.LEATHER_BOOTS, 0xFF000000 | RGB));
        assertEquals(RGB, cache.getColorByArmorId("steel"));
    }

    @Test
    void theCacheIsRebuiltFromAllContent() {
        // The log is filtered and only the last matching line is compared, so earlier rebuild
        // reports do not affect the check.
        List<String> rebuilt = test.log.stream().filter(line -> line.startsWith("Rebuilt item model cache")).toList();
        assertEquals("Rebuilt item model cache: 4 itemModels, 5 material+modelData entries", rebuilt.get(rebuilt.size() - 1));
    }

    @Test
    void glyphTagsBecomeTheirCharactersInTextAndComponents() {
        var glyphs = VortexPacksApi.getGlyphManager();

        // A known glyph tag becomes its character, while an unknown id such as moon is left
        // exactly as written.
        assertEquals("\uE100 HP <glyph:moon>", GlyphPlaceholderTranslator.replacePlain("<glyph:heart> HP <glyph:moon>", glyphs));

        Component health = Component.text("HP ").append(Component.text("<glyph:heart> <glyph:moon>", NamedTextColor.RED));
        // Replacement reaches into child components: the red child's text changes while its colour
        // is kept, which the check on the first child confirms.
        Component replaced = GlyphPlaceholderTranslator.replaceComponent(health, glyphs);
        assertEquals("HP \uE100 <glyph:moon>", TestServer.plain(replaced));
        assertEquals(NamedTextColor.RED, replaced.children().get(0).color());
    }

    @Test
    void playerVersionCacheRewritesAllButPre1214ModelDataClientsOnAnOldServer() {
        // Each player joins with an explicit protocol number, which the version cache later
        // receives through getProtocolVersion.
        PlayerImpl modern = test.server.join("Modern", 769);
        PlayerImpl bundle = test.server.join("Bundle", 768);
        PlayerImpl cmdOnly = test.server.join("CmdOnly", 757);
        PlayerImpl legacy = test.server.join("Legacy", 756);

        // The constructor flag selects server behaviour: with true every client is rewritten; with
        // false only 769 and 756 are, while 768 and 757 pass through unchanged.
        PlayerVersionCache onNewServer = new PlayerVersionCache(true);
        PlayerVersionCache onOldServer = new PlayerVersionCache(false);
        for (PlayerImpl p : List.of(modern, bundle, cmdOnly, legacy)) {
            assertTrue(onNewServer.needsRewriting(p, p.getProtocolVersion()), p.getName());
        }
        assertTrue(onOldServer.needsRewriting(modern, modern.getProtocolVersion()));
        assertFalse(onOldServer.needsRewriting(bundle, bundle.getProtocolVersion()));
        assertFalse(onOldServer.needsRewriting(cmdOnly, cmdOnly.getProtocolVersion()));
        assertTrue(onOldServer.needsRewriting(legacy, legacy.getProtocolVersion()));

        // The first protocol seen for a player is kept until the player is removed.
        assertEquals(769, onOldServer.getVersionInfo(modern, 760).getProtocolVersion());
        // Removing the player drops the stored protocol, so the next lookup takes the 760 it is
        // given.
        onOldServer.removePlayer(modern);
        assertEquals(760, onOldServer.getVersionInfo(modern, 760).getProtocolVersion());
    }
}
