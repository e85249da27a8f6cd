/*
 * Drives the Oraxen importer through console and player commands against a small Oraxen folder
 * written under the server's plugins directory, then checks the YAML files and copied assets left
 * in the data folder and whether the imported entries can be given. Each test starts its own
 * server in its own temporary directory through start and closes it afterwards, so imports never
 * carry over between tests. start has to run first in every test, since it both creates the server
 * and writes the source folder that the import commands read.
 */
package net.zenvanor.vortexpacks.importing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.zenvanor.vortexpacks.TestServer;
import net.zenvanor.vortexpacks.api.VortexPacksApi;
import net.zenvanor.vortexpacks.api.furniture.FurnitureMechanic;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlayerImpl;

/** `vp import` and `vp importfile` with a small Oraxen folder under <server>/plugins/Oraxen. */
class OraxenImportTest {

    @TempDir
    Path dir;

    private TestServer test;

    /**
     * test stays null when a test fails before start has created the server, hence the check
     * before closing.
     */
    @AfterEach
    void stop() throws Exception {
        if (test != null) {
            test.close();
        }
    }

    /** Starts the server with the given data-folder files and writes the Oraxen folder beside the plug-in. */
    private void start(Map<String, String> files) throws IOException {
        test = TestServer.startWithoutPacks(dir, files);
        // The Oraxen folder sits beside the plug-in's own folder in the world container's plugins
        // directory; the import commands read from there, and importfile resolves its source paths
        // against it.
        Path oraxen = test.server.getWorldContainer().toPath().resolve("plugins/Oraxen");
        // A glyph with an explicit char, so the import can be checked to keep that exact
        // character.
        write(oraxen, "glyphs/icons.yml", """
                star:
                  texture: icons/star
                  char: "\\uE0A0"
                """);
        // One source file mixes three kinds: ruby is a plain item, ruby_ore carries a noteblock
        // mechanic and ruby_chair a furniture mechanic, so a full import splits gear.yml into
        // Items, Blocks and Furniture files of the same name.
        write(oraxen, "items/gear.yml", """
                ruby:
                  displayname: Ruby
                  material: DIAMOND
                  Pack:
                    custom_model_data: 101
                    texture: item/ruby
                ruby_ore:
                  displayname: Ruby Ore
                  Mechanics:
                    noteblock:
                      custom_variation: 5
                  Pack:
                    texture: block/ruby_ore
                ruby_chair:
                  displayname: Ruby Chair
                  Mechanics:
                    furniture:
                      barrier: true
                      barriers:
                        - {x: 0, y: 0, z: 0}
                        - {x: 1, y: 0, z: 0}
                      drop:
                        loots:
                          - {oraxen_item: ruby, probability: 0.5}
                  Pack:
                    model: furniture/ruby_chair
                """);
        // tools.yml holds only hammer, whose key neither contains chair nor matches a preloaded
        // id, so target and missing-only runs treat this file differently from gear.yml.
        write(oraxen, "items/tools.yml", """
                hammer:
                  displayname: Hammer
                  material: IRON_AXE
                """);
        // The armor names a texture base; the matching armors/ruby_layer_1 and _layer_2 PNGs are
        // written below and must be copied.
        write(oraxen, "armors/ruby.yml", """
                ruby_armor:
                  color: "#AA0011"
                  texture: armors/ruby
                """);
        write(oraxen, "sound.yml", """
                sounds:
                  ruby_chime:
                    sound: ruby/chime
                    category: block
                """);
        // The model refers to one texture the pack contains and one, block/stone, that it does
        // not, so the import can be checked to leave the second as a base game reference.
        write(oraxen, "pack/models/furniture/ruby_chair.json", "{\"textures\": {\"0\": \"furniture/ruby_chair\", \"1\": \"block/stone\"}}");
        // Only the four bytes OggS are written; the test checks only that the file is copied.
        write(oraxen, "pack/sounds/ruby/chime.ogg", "OggS");
        // Every texture the entries refer to gets a 1x1 PNG, so asset copying has real image files
        // to find.
        for (String texture : List.of("icons/star", "item/ruby", "block/ruby_ore", "furniture/ruby_chair",
                "armors/ruby_layer_1", "armors/ruby_layer_2")) {
            File png = oraxen.resolve("pack/textures/" + texture + ".png").toFile();
            png.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        }
    }

    /**
     * Parent directories are created first so nested paths such as pack/models/furniture can be
     * written; writeString replaces any existing file.
     */
    private static void write(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private File data(String path) {
        return new File(test.dataFolder, path);
    }

    /**
     * Item types in inventory order, so the order of gives and of pieces within an armor set can
     * be asserted.
     */
    private static List<Material> kinds(PlayerImpl player) {
        return TestServer.contents(player).stream().map(ItemStack::getType).toList();
    }

    @Test
    void importAllWritesTheConvertedFilesCopiesTheAssetsAndGivesTheEntries() throws Exception {
        start(Map.of());
        PlayerImpl steve = test.join("Steve");

        assertEquals(List.of("Starting all import from Oraxen in background...",
                        "Import completed! Check console for detailed results and warnings."),
                test.console("vp import oraxen all"));

        // Destination files keep the source file names, sorted by kind; sound.yml lands in Sounds.
        for (String file : List.of("Glyphs/icons.yml", "Items/gear.yml", "Items/tools.yml", "Blocks/gear.yml",
                "Furniture/gear.yml", "Armors/ruby.yml", "Sounds/sound.yml")) {
            assertTrue(data(file).isFile(), file);
        }
        // Oraxen's Pack.custom_model_data becomes Item.Custom Model Data.
        YamlConfiguration items = YamlConfiguration.loadConfiguration(data("Items/gear.yml"));
        assertEquals(101, items.getInt("ruby.Item.Custom Model Data"));
        assertFalse(items.contains("ruby_ore") || items.contains("ruby_chair"), "blocks and furniture stay out of Items");
        // Assets land in the plug-in namespace of the Global pack, keeping their Oraxen relative
        // paths.
        String assets = "Packs/Global/assets/vortexpacks/";
        for (String asset : List.of("textures/icons/star.png", "textures/item/ruby.png", "textures/block/ruby_ore.png",
                "textures/furniture/ruby_chair.png", "textures/armors/ruby_layer_1.png",
                "textures/armors/ruby_layer_2.png", "models/furniture/ruby_chair.json", "sounds/ruby/chime.ogg")) {
            assertTrue(data(assets + asset).isFile(), asset);
        }
        // A texture the Oraxen pack does not hold stays a base game texture.
        assertTrue(Files.readString(data(assets + "models/furniture/ruby_chair.json").toPath()).contains("\"1\": \"block/stone\""));

        // Each give reports the kind it resolved, showing that every entry reached the matching
        // registry after the import.
        assertEquals(List.of("Gave 1x (item) ruby to Steve."), test.console("vp give Steve ruby"));
        assertEquals(List.of("Gave 1x (block) ruby_ore to Steve."), test.console("vp give Steve ruby_ore"));
        assertEquals(List.of("Gave 1x (furniture) ruby_chair to Steve."), test.console("vp give Steve ruby_chair"));
        assertEquals(List.of("Gave 1 armor set(s) ruby_armor to Steve."), test.console("vp give Steve ruby_armor"));
        // ruby, ruby_ore and ruby_chair take one slot each, then the armor set adds its four
        // leather pieces from helmet to boots.
        assertEquals(List.of(Material.DIAMOND, Material.NOTE_BLOCK, Material.PAPER, Material.LEATHER_HELMET,
                Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS), kinds(steve));
        // Slot 0 holds ruby, which carries the model data 101 taken from Oraxen.
        assertEquals(101, steve.getInventory().getItem(0).getItemMeta().getCustomModelData());
        assertEquals("\uE0A0", VortexPacksApi.getGlyphManager().getById("star").getCharacter());
        // The sound path is prefixed with the plug-in namespace.
        assertEquals(List.of("vortexpacks:ruby/chime"), VortexPacksApi.getSoundManager().getById("ruby_chime").getSounds());

        // The importer writes Drop.Loots as loot_N sections and Barriers with Oraxen's x/y/z.
        FurnitureMechanic chair = VortexPacksApi.getFurnitureManager().getById("ruby_chair").getMechanics();
        // Index 1 is the second barrier, x 1 in Oraxen, read back as an X offset of 1.0.
        assertEquals(2, chair.getBarriers().size());
        assertEquals(1.0, chair.getBarriers().get(1).getXOffset());
        assertEquals("ruby", chair.getDrop().getLoots().get(0).getItem());
        assertEquals(0.5, chair.getDrop().getLoots().get(0).getProbability());
    }

    @Test
    void aTypeOrATargetNarrowsTheImport() throws Exception {
        start(Map.of());
        test.join("Steve");

        // The blocks type writes only the block file, so the item and glyph files must not exist
        // afterwards.
        test.console("vp import oraxen blocks");
        assertTrue(data("Blocks/gear.yml").isFile());
        assertFalse(data("Items/gear.yml").exists() || data("Glyphs/icons.yml").exists());
        assertEquals(List.of("Gave 1x (block) ruby_ore to Steve."), test.console("vp give Steve ruby_ore"));

        // A target keeps only the files with a top-level key that contains it.
        assertEquals(List.of("Starting items import from Oraxen targeting 'chair' in background...",
                        "Import completed! Check console for detailed results and warnings."),
                test.console("vp import oraxen items chair"));
        // gear.yml contains ruby_chair, so the whole file is imported, ruby to Items and the chair
        // to Furniture; tools.yml holds only hammer and is skipped.
        assertTrue(data("Items/gear.yml").isFile() && data("Furniture/gear.yml").isFile());
        assertFalse(data("Items/tools.yml").exists());
    }

    @Test
    void missingOnlySkipsTheEntriesAlreadyLoaded() throws Exception {
        // ruby already exists with EMERALD and a custom name, so a missing-only import must not
        // overwrite it.
        start(Map.of("Items/mine.yml", """
                ruby:
                  Item:
                    Material: EMERALD
                    Name: My Ruby
                """));
        PlayerImpl steve = test.join("Steve");

        test.console("vp import oraxen items --missing");
        assertTrue(data("Items/tools.yml").isFile());
        assertFalse(data("Items/gear.yml").exists(), "ruby was already loaded: gear.yml has nothing else to write");

        test.console("vp give Steve ruby");
        test.console("vp give Steve hammer");
        // ruby still gives EMERALD rather than Oraxen's DIAMOND, so the preloaded definition won;
        // hammer came from the import.
        assertEquals(List.of(Material.EMERALD, Material.IRON_AXE), kinds(steve));

        // A later missing-only import merges its new entries into the file the first one wrote.
        Files.writeString(test.server.getWorldContainer().toPath().resolve("plugins/Oraxen/items/tools.yml"), """
                hammer:
                  material: IRON_AXE
                saw:
                  material: SHEARS
                """, StandardCharsets.UTF_8);
        // This run finds hammer already loaded and adds only saw, which goes after hammer in the
        // existing file instead of replacing it.
        test.console("vp import oraxen items --missing");
        assertEquals(List.of("hammer", "saw"), List.copyOf(YamlConfiguration.loadConfiguration(data("Items/tools.yml")).getKeys(false)));
    }

    @Test
    void armorsFurnitureAndYmlDoneSourcesImportIntoFilesTheLoaderReads() throws Exception {
        start(Map.of());
        // A .yml-done source is imported like a .yml one, and its output is named with a plain
        // .yml suffix.
        write(test.server.getWorldContainer().toPath().resolve("plugins/Oraxen"), "items/legacy.yml-done", """
                old_blade:
                  material: IRON_SWORD
                """);
        PlayerImpl steve = test.join("Steve");

        test.console("vp import oraxen armors");
        assertTrue(data("Armors/ruby.yml").isFile());
        assertFalse(data("Items/gear.yml").exists());
        // vp armor run by a player gives the set to that same player.
        assertEquals(List.of("Given armor set: ruby_armor"), test.run(steve, "vp armor ruby_armor"));

        test.console("vp import oraxen furniture");
        assertTrue(data("Furniture/gear.yml").isFile());
        assertFalse(data("Items/gear.yml").exists());

        test.console("vp import oraxen items");
        assertTrue(data("Items/legacy.yml").isFile());
        test.run(steve, "vp item old_blade");
        // The armor pieces come first because the set was given before the sword.
        assertEquals(List.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS,
                Material.LEATHER_BOOTS, Material.IRON_SWORD), kinds(steve));
    }

    @Test
    void anUnknownImporterOrTypeIsAnswered() throws Exception {
        start(Map.of());

        // An unknown importer name is answered with the list of importers that exist.
        assertEquals(List.of("Importer not found for plugin: itemsadder", "Available: oraxen"),
                test.console("vp import itemsadder all"));
        // The start message is printed before the type is checked, so an invalid type still
        // produces two lines.
        assertEquals(List.of("Starting textures import from Oraxen in background...",
                        "Invalid import type: textures. Supported: all, glyphs, blocks, items, armors, sounds, furniture"),
                test.console("vp import oraxen textures"));
    }

    @Test
    void importFileMergesOneFileIntoTheNamedTarget() throws Exception {
        // A file already present in a subfolder, into which importfile must merge.
        start(Map.of("Items/ui/merged.yml", """
                kept:
                  Item:
                    Material: STICK
                """));
        PlayerImpl steve = test.join("Steve");

        // The source path is relative to the Oraxen folder and the destination to the data folder;
        // the reply counts the entries imported.
        assertEquals(List.of("Starting Oraxen importfile in background...", "Imported 1 entries and reloaded configuration."),
                test.console("vp importfile items/gear.yml items/ui/merged.yml"));
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(data("Items/ui/merged.yml"));
        // Existing keys stay first and imported ones follow, in the order the file holds them.
        assertEquals(List.of("kept", "ruby"), List.copyOf(merged.getKeys(false)));

        // Both entries can be given because importfile reloads the configuration after writing.
        test.console("vp give Steve ruby");
        test.console("vp give Steve kept");
        assertEquals(List.of(Material.DIAMOND, Material.STICK), kinds(steve));
    }

    @Test
    void importFileRejectsPathsOutsideItsFolders() throws Exception {
        start(Map.of());

        // Each rejected command prints the start line first, so the error is the second line;
        // ../VortexPacks climbs out of the Oraxen folder into a sibling plug-in folder and is
        // refused.
        assertEquals("Source path must be inside the Oraxen plugin folder.",
                test.console("vp importfile ../VortexPacks/config.yml Items/a.yml").get(1));
        // Items/../../outside.yml would climb out of the data folder into the plugins folder; the
        // check below confirms nothing was written there.
        assertEquals("Invalid destination path.",
                test.console("vp importfile items/gear.yml Items/../../outside.yml").get(1));
        // Textures is not one of the destination roots that importfile accepts.
        assertEquals("Destination must start with Items, Armors, Blocks, Furniture, Glyphs, or Sounds.",
                test.console("vp importfile items/gear.yml Textures/a.yml").get(1));
        assertEquals("Source file does not exist: items/none.yml",
                test.console("vp importfile items/none.yml Items/a.yml").get(1));
        // The PNG exists, so only the extension check can reject it.
        assertEquals("Source must be a .yml, .yaml, or .yml-done file.",
                test.console("vp importfile pack/textures/item/ruby.png Items/a.yml").get(1));
        // No rejected command wrote a file, neither at the escaping destination nor at a valid
        // one.
        assertFalse(new File(test.server.getPluginsFolder(), "outside.yml").exists());
        assertFalse(data("Items/a.yml").exists());
    }
}
