/*
 * Converts content from the Oraxen plugin folder into Vortex Packs YAML files and copies the
 * textures, models and sounds those files reference into the Global pack directory. Each public
 * import method walks one Oraxen folder through importFolderRecursive, which hands every YAML file
 * to a converter for that kind. The converter builds a fresh output config for that one source
 * file and passes it to saveOrMergeOutput, which either overwrites the same-named data-folder file
 * or merges into it. Asset references go through importTexture, importArmorTexture, importModel
 * and importSoundAsset, which find files through fixed roots and then recursive name searches
 * before copying. importOraxenFileToTarget converts one chosen file into a path under one of the
 * six Vortex roots and always merges. During a run, warnings collect in a shared list and
 * converted entries in an AtomicInteger, and each bulk run ends with a config reload and a capped
 * warning printout.
 */
package net.zenvanor.vortexpacks.importing.oraxen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Setter;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vortexpacks.config.ArmorConfig;
import net.zenvanor.vortexpacks.config.BlocksConfig;
import net.zenvanor.vortexpacks.config.FurnitureConfig;
import net.zenvanor.vortexpacks.config.GlyphsConfig;
import net.zenvanor.vortexpacks.config.ItemsConfig;
import net.zenvanor.vortexpacks.config.SoundsConfig;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;
import net.zenvanor.vortexpacks.importing.ImportManager;
import net.zenvanor.vortexpacks.importing.PluginImporter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lombok generates setters for the fields, and the component receives the ImportManager through
 * its constructor.
 */
@Setter
@Component
public class OraxenImporter extends PluginImporter {

    /** Top-level YAML roots accepted by single-file import. */
    public static final String[] VORTEX_YAML_ROOTS = {
            "Items", "Armors", "Blocks", "Furniture", "Glyphs", "Sounds"
    };
    /**
     * Each of the six content configs is read only in missing-only mode, to skip ids it already
     * holds; vortexConfig supplies the pack directory that asset copies are written under.
     */
    @Inject private GlyphsConfig glyphsConfig;
    @Inject private BlocksConfig blocksConfig;
    @Inject private ItemsConfig itemsConfig;
    @Inject private ArmorConfig armorConfig;
    @Inject private FurnitureConfig furnitureConfig;
    @Inject private SoundsConfig soundsConfig;
    @Inject private VortexPacksConfig vortexConfig;

    /** Result of importing a single Oraxen file into a known Vortex root by path. */
    public record ImportFileResult(int convertedEntries, List<String> warnings, String errorMessage) {
        /**
         * A result counts as successful exactly when no error message was set, so warnings and a
         * non-zero count can come with either outcome.
         */
        public boolean success() {
            return errorMessage == null;
        }
    }

    /**
     * Maps each armor color string to the Oraxen texture path last seen for it during armor-file
     * import; a color that repeats keeps the later texture.
     */
    private final Map<String, String> colorToArmorTexture = new HashMap<>();

    @Override
    public String getPluginName() {
        return "Oraxen";
    }

    /**
     * Registers this importer with the manager while it is being built; the constructor reads none
     * of the injected configs.
     */
    public OraxenImporter(ImportManager importManager) {
        importManager.registerImporters(this);
    }

    @Override
    protected File getSourceDirectory() {
        // Oraxen data is read from plugins/Oraxen under the server's world container, and every
        // source lookup below resolves relative to this folder.
        return new File(Bukkit.getWorldContainer(), "plugins/Oraxen");
    }

    /**
     * Resolves the root for copied assets: the configured pack directory, used as is when absolute
     * or placed under the plugin data folder when relative, with Global appended. A setting of
     * packs gives <data folder>/packs/Global. The path is recomputed on every call, so a changed
     * setting applies to the next copy.
     */
    private File getGlobalDirectory() {
        String packDirPath = vortexConfig.getSettings().getPackDirectory();
        File packsDir;
        if (new File(packDirPath).isAbsolute()) {
            packsDir = new File(packDirPath);
        } else {
            packsDir = new File(plugin.getDataFolder(), packDirPath);
        }
        return new File(packsDir, "Global");
    }

    @Override
    public void importGlyphs(boolean missingOnly) {
        // Glyph files may sit anywhere under the glyphs folder, because the walk descends into
        // subfolders; a missing folder only logs a warning and writes nothing.
        File glyphsFolder = new File(getSourceDirectory(), getGlyphsFolder());
        if (!glyphsFolder.exists() || !glyphsFolder.isDirectory()) {
            plugin.getLogger().warning("[Oraxen Importer] Glyphs folder not found: " + glyphsFolder.getPath());
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importFolderRecursive(glyphsFolder, warnings, importedCount, missingOnly, "glyph");

        // The count and the warnings cover every file of this run, and the reload runs only after
        // all output files have been written.
        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " glyphs.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    @Override
    public void importBlocks(boolean missingOnly) {
        // Block entries are picked out inside ordinary item files by their Mechanics.noteblock
        // section, so the walk starts at the items folder and not at the blocks folder.
        File itemsFolder = new File(getSourceDirectory(), getItemsFolder());
        if (!itemsFolder.exists() || !itemsFolder.isDirectory()) {
            plugin.getLogger().warning("[Oraxen Importer] Items folder not found: " + itemsFolder.getPath());
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importFolderRecursive(itemsFolder, warnings, importedCount, missingOnly, "block");

        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " blocks.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    @Override
    public void importArmors(boolean missingOnly) {
        // Without an armors folder the whole items import runs instead, which also converts
        // leather-armor items through the item Pack handling; the count, reload and warnings then
        // come from importItems.
        File armorsFolder = new File(getSourceDirectory(), getArmorsFolder());
        if (!armorsFolder.exists() || !armorsFolder.isDirectory()) {
            plugin.getLogger().info("[Oraxen Importer] Armors folder not found, merging with Items import.");
            importItems(missingOnly);
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importFolderRecursive(armorsFolder, warnings, importedCount, missingOnly, "armor");

        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " armor sets.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    @Override
    public void importFurniture(boolean missingOnly) {
        // Furniture shares the items folder with items, and importFurnitureFile keeps only entries
        // that carry Mechanics.furniture.
        File itemsFolder = new File(getSourceDirectory(), getItemsFolder());
        if (!itemsFolder.exists() || !itemsFolder.isDirectory()) {
            plugin.getLogger().warning("[Oraxen Importer] Items folder not found: " + itemsFolder.getPath());
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importFolderRecursive(itemsFolder, warnings, importedCount, missingOnly, "furniture");

        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " furniture.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    /**
     * Logs at most the first 50 warnings and then a count of the rest: with 120 warnings, entries
     * 0 to 49 are printed, followed by "... and 70 more warnings."
     */
    private void printWarnings(List<String> warnings) {
        if (!warnings.isEmpty()) {
            plugin.getLogger().warning("[Oraxen Importer] There were " + warnings.size() + " warnings during import.");
            int limit = Math.min(warnings.size(), 50);
            for (int i = 0; i < limit; i++) {
                plugin.getLogger().warning(warnings.get(i));
            }
            if (warnings.size() > 50) {
                plugin.getLogger().warning("... and " + (warnings.size() - 50) + " more warnings.");
            }
        }
    }

    /**
     * Walks a folder depth-first and runs the importer for the given type on each YAML data file.
     * A null listing, from a missing folder or an I/O error, ends that branch quietly. An unknown
     * type string imports nothing. Every file is imported with a null explicitOutFile, so its
     * output replaces the data-folder file of the same name, or in missing-only mode is merged
     * into it.
     */
    private void importFolderRecursive(File folder, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, String type) {
        File[] files = folder.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders are flattened: output files are named only by the source file name,
                // so items/a/x.yml and items/b/x.yml both write to x.yml in the target folder, and
                // the one processed later wins.
                importFolderRecursive(file, warnings, importedCount, missingOnly, type);
            } else if (isOraxenYamlDataFile(file.getName())) {
                // Skip files without a key matching the target ID
                if (targetId != null) {
                    // When a target id is set, a file is converted only if some top-level key
                    // equals it ignoring case or contains it in lower case. For the target ruby,
                    // the keys ruby_sword and RUBY both qualify. A file that fails to load is
                    // skipped. Inside a qualifying file, every entry is still converted, not just
                    // the matching one.
                    try {
                        YamlConfiguration temp = YamlConfiguration.loadConfiguration(file);
                        boolean found = false;
                        for (String key : temp.getKeys(false)) {
                            if (key.equalsIgnoreCase(targetId) || key.toLowerCase().contains(targetId.toLowerCase())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) continue;
                    } catch (Exception ignored) {
                        continue;
                    }
                }

                // An item walk runs both the item converter and the furniture converter on each
                // file. Each of them keeps only its own kind of entry, and both add to the same
                // count.
                switch (type) {
                    case "glyph" -> importGlyphFile(file, warnings, importedCount, missingOnly, null);
                    case "block" -> importBlockFile(file, warnings, importedCount, missingOnly, null);
                    case "armor" -> importArmorFile(file, warnings, importedCount, missingOnly, null);
                    case "item" -> {
                        importItemFile(file, warnings, importedCount, missingOnly, null);
                        importFurnitureFile(file, warnings, importedCount, missingOnly, null);
                    }
                    case "furniture" -> importFurnitureFile(file, warnings, importedCount, missingOnly, null);
                }
            }
        }
    }

    /**
     * Converts each top-level section of one glyph file into Texture, Ascent, Height and Character
     * keys. It returns false only when reading throws or saving fails; a skipped entry adds a
     * warning and leaves the rest of the file unaffected.
     */
    private boolean importGlyphFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Set<String> keys = config.getKeys(false);
            YamlConfiguration outConfig = new YamlConfiguration();
            boolean hasChanges = false;

            for (String id : keys) {
                // Top-level scalar keys are ignored; only sections are treated as glyph
                // definitions.
                if (!config.isConfigurationSection(id)) continue;
                
                // Skip if missingOnly and already exists
                if (missingOnly && glyphsConfig.getGlyphs().containsKey(id)) continue;

                String texturePath = config.getString(id + ".texture");
                // Ascent and height each default to 8 when absent.
                int ascent = config.getInt(id + ".ascent", 8);
                int height = config.getInt(id + ".height", 8);
                
                String character = config.getString(id + ".char");
                // When char is absent, the first element of a chars list stands in; an empty list
                // leaves the glyph without a character, and the check below skips it.
                if (character == null && config.contains(id + ".chars")) {
                    java.util.List<String> chars = config.getStringList(id + ".chars");
                    character = chars != null && !chars.isEmpty() ? chars.get(0) : null;
                }

                if (texturePath == null || character == null || character.isEmpty()) {
                    warnings.add("Skipping glyph '" + id + "' in " + file.getPath() + ": Missing texture or char");
                    continue;
                }

                // Reject printable ASCII characters (0x20-0x7E)
                char firstChar = character.charAt(0);
                if (firstChar >= 0x20 && firstChar <= 0x7E) {
                     warnings.add("[REJECTED] Glyph '" + id + "' uses standard character '" + firstChar + "' (" + String.format("\\u%04x", (int)firstChar) + "). IMPORTING THIS WOULD BREAK YOUR GAME TEXT. Use Private Use Area characters instead.");
                     continue;
                }

                // Unlike blocks, a glyph whose texture file cannot be found or copied is dropped
                // instead of being written.
                if (!importTexture(texturePath, warnings)) {
                    warnings.add("Skipping glyph '" + id + "' due to missing texture: " + texturePath);
                    continue;
                }

                // The saved form gets a namespace and loses textures/ folders and the .png
                // extension, so block/ruby.png becomes vortexpacks:block/ruby.
                String savedTexture = normalizeTextureIdentifier(texturePath);

                outConfig.set(id + ".Texture", savedTexture);
                outConfig.set(id + ".Ascent", ascent);
                outConfig.set(id + ".Height", height);
                outConfig.set(id + ".Character", character);
                hasChanges = true;
                importedCount.incrementAndGet();
            }

            // A file with nothing to write returns success without creating an output file, so a
            // file holding only skipped entries leaves no empty file behind.
            if (!hasChanges) return true;
            return saveOrMergeOutput("Glyphs", file.getName(), outConfig, explicitOutFile, missingOnly);
        } catch (Exception e) {
            warnings.add("Failed to process glyph file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps only entries that have both a Mechanics.noteblock section and a Pack section, and
     * writes item, hardness, sound, tool, variation, texture, model and loot keys for each.
     * Entries lacking custom_variation or any texture add a warning; entries lacking either
     * section are skipped without one.
     */
    private boolean importBlockFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Set<String> keys = config.getKeys(false);
            YamlConfiguration outConfig = new YamlConfiguration();
            boolean hasChanges = false;

            for (String id : keys) {
                if (!config.isConfigurationSection(id)) continue;
                ConfigurationSection section = config.getConfigurationSection(id);
                if (section == null) continue;

                if (!section.contains("Mechanics.noteblock")) continue;
                
                // Skip if missingOnly and already exists in our config
                if (missingOnly && blocksConfig.getBlocks().containsKey(id)) continue;

                ConfigurationSection mechanics = section.getConfigurationSection("Mechanics.noteblock");
                ConfigurationSection pack = section.getConfigurationSection("Pack");
                if (mechanics == null || pack == null) continue;

                String displayName = section.getString("displayname", id);
                // -1 marks a missing custom_variation. Hardness defaults to 1.0, the item material
                // to NOTE_BLOCK and custom model data to 0, and a value of 0 is then left out of
                // the output.
                int customVariation = mechanics.getInt("custom_variation", -1);
                double hardness = mechanics.getDouble("hardness", 1.0);
                String breakSound = mechanics.getString("block_sounds.break_sound");
                String placeSound = mechanics.getString("block_sounds.place_sound");
                java.util.List<String> bestTools = mechanics.getStringList("drop.best_tools");
                
                // A single texture key wins over the textures list, and only the first element of
                // the list is used.
                String texturePath = pack.getString("texture");
                if (texturePath == null) {
                    java.util.List<String> textures = pack.getStringList("textures");
                    texturePath = textures != null && !textures.isEmpty() ? textures.get(0) : null;
                }
                
                String modelPath = pack.getString("model");
                String itemMaterial = pack.getString("material", "NOTE_BLOCK");
                int customModelData = pack.getInt("custom_model_data", 0);

                if (customVariation == -1 || texturePath == null) {
                    warnings.add("Skipping block '" + id + "' in " + file.getPath() + ": Missing custom_variation or texture");
                    continue;
                }

                String itemPrefix = id + ".Item.";
                outConfig.set(itemPrefix + "Name", displayName);
                outConfig.set(itemPrefix + "Material", itemMaterial);
                if (customModelData > 0) {
                    outConfig.set(itemPrefix + "Custom Model Data", customModelData);
                }
                
                outConfig.set(id + ".Hardness", hardness);
                outConfig.set(id + ".Break Sound", breakSound);
                outConfig.set(id + ".Place Sound", placeSound);
                outConfig.set(id + ".Best Tools", bestTools);
                outConfig.set(id + ".Note Block State.Custom Variation", customVariation);
                
                // Default texture namespace to vortexpacks
                String savedTexture = texturePath.replaceFirst("(?i)\\.png$", "");
                // Only a trailing .png of any case is removed here, and textures/ folders are
                // kept, unlike normalizeTextureIdentifier: block/ruby.PNG becomes
                // vortexpacks:block/ruby, while textures/ruby stays vortexpacks:textures/ruby.
                if (!savedTexture.contains(":")) {
                    savedTexture = "vortexpacks:" + savedTexture;
                }
                outConfig.set(id + ".Pack.Texture", savedTexture);
                
                if (modelPath != null) {
                    // Default model namespace to vortexpacks
                    String savedModel = modelPath;
                    // A model path is only namespaced, with no extension stripping, so
                    // item/ore.json is saved as vortexpacks:item/ore.json.
                    if (!savedModel.contains(":")) {
                        savedModel = "vortexpacks:" + savedModel;
                    }
                    outConfig.set(id + ".Pack.Model", savedModel);
                }

                // Loots accept either "oraxen_item" or "item" as the item key
                if (mechanics.contains("drop.loots")) {
                    // Each loot takes its item from oraxen_item, else from item; a loot with
                    // neither is dropped without a warning. Kept loots are numbered loot_0, loot_1
                    // and so on in order, so the numbering has no gaps. Probability becomes a
                    // percentage: 0.25 gives a Chance of 25.0, and a missing or non-numeric value
                    // gives 100.0. A non-string item value throws, and the outer catch fails the
                    // whole file.
                    java.util.List<java.util.Map<?, ?>> lootsList = mechanics.getMapList("drop.loots");
                    if (lootsList != null) {
                        int lootIdx = 0;
                        for (java.util.Map<?, ?> lootMap : lootsList) {
                            String item = (String) lootMap.get("oraxen_item");
                            if (item == null) {
                                item = (String) lootMap.get("item");
                            }
                            Double probability = 1.0;
                            Object probObj = lootMap.get("probability");
                            if (probObj instanceof Number n) {
                                probability = n.doubleValue();
                            }
                            if (item != null) {
                                String lootKey = "loot_" + (lootIdx++);
                                outConfig.set(id + ".Loots." + lootKey + ".Item", item);
                                outConfig.set(id + ".Loots." + lootKey + ".Chance", probability * 100.0);
                            }
                        }
                    }
                }

                // Asset copies run after the keys are set, and their results are not checked, so a
                // missing texture or model only adds a warning and the block is still written.
                importTexture(texturePath, warnings);
                if (modelPath != null) {
                    importModel(modelPath, warnings);
                }

                hasChanges = true;
                importedCount.getAndIncrement();
            }

            if (!hasChanges) return true;
            return saveOrMergeOutput("Blocks", file.getName(), outConfig, explicitOutFile, missingOnly);
        } catch (Exception e) {
            warnings.add("Failed to process block file " + file.getPath() + ": " + e.getMessage());
            // A block-file failure also prints the stack trace to the console, in addition to
            // adding a warning.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads top-level entries that have both a color and a texture key, writes RGB color, a base
     * item and two layer texture keys, then copies both layer textures through the armor-aware
     * lookup. Entries missing either key are skipped without a warning.
     */
    private boolean importArmorFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Set<String> keys = config.getKeys(false);
            YamlConfiguration outConfig = new YamlConfiguration();
            boolean hasChanges = false;

            for (String id : keys) {
                if (!config.isConfigurationSection(id)) continue;
                if (missingOnly && armorConfig.getArmors().containsKey(id)) continue;

                String colorStr = config.getString(id + ".color");
                String texturePath = config.getString(id + ".texture");

                if (colorStr == null || texturePath == null) continue;

                colorToArmorTexture.put(colorStr, texturePath);

                // Writes Color.R, Color.G and Color.B under the id; an unparsable color writes
                // nothing, but the entry is still imported.
                parseAndSetColor(outConfig, id + ".Color.", colorStr);
                
                if (!outConfig.contains(id + ".Base Item")) {
                     // Every armor entry written here gets LEATHER_CHESTPLATE as its base item.
                     outConfig.set(id + ".Base Item", "LEATHER_CHESTPLATE");
                }

                // Layer names get _layer_1 and _layer_2 appended unless the path already ends that
                // way: the texture armor/ruby gives armor/ruby_layer_1 and armor/ruby_layer_2, and
                // vortexpacks: is prefixed when no namespace is given.
                String layer1 = texturePath.endsWith("_layer_1") ? texturePath : texturePath + "_layer_1";
                String layer2 = texturePath.endsWith("_layer_2") ? texturePath : texturePath + "_layer_2";

                if (!layer1.contains(":")) layer1 = "vortexpacks:" + layer1;
                if (!layer2.contains(":")) layer2 = "vortexpacks:" + layer2;

                outConfig.set(id + ".Layer 1 Texture", layer1);
                outConfig.set(id + ".Layer 2 Texture", layer2);

                // importArmorTexture resolves through findTextureFile with the armor flag, which
                // enables lenient layer-name matching; a miss only adds a warning.
                importArmorTexture(layer1, warnings);
                importArmorTexture(layer2, warnings);
                
                hasChanges = true;
                importedCount.getAndIncrement();
            }

            if (!hasChanges) return true;
            return saveOrMergeOutput("Armors", file.getName(), outConfig, explicitOutFile, missingOnly);
        } catch (Exception e) {
            warnings.add("Failed to process armor file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies Oraxen Pack textures/models into Global and sets Pack.* on the Vortex item config (Item.* Custom Model Data is set earlier).
     *
     * @return true if Pack data was written
     */
    private boolean applyOraxenItemPackResources(String id, ConfigurationSection section, YamlConfiguration outConfig, List<String> warnings) {
        // Returns false at once when there is no Pack section; otherwise the result tells whether
        // a parent model, textures or a model were written.
        ConfigurationSection pack = section.getConfigurationSection("Pack");
        if (pack == null) {
            return false;
        }
        String material = section.getString("material", "PAPER");
        String colorStr = section.getString("color");
        boolean wrote = false;

        String parentModel = pack.getString("parent_model");
        if (parentModel != null) {
            outConfig.set(id + ".Pack.Parent Model", parentModel);
            wrote = true;
        }

        // The textures list wins; a single texture key is wrapped into a one-element list only
        // when the list is missing or empty.
        java.util.List<String> textures = pack.getStringList("textures");
        if (textures == null || textures.isEmpty()) {
            String singleTexture = pack.getString("texture");
            if (singleTexture != null) {
                textures = new java.util.ArrayList<>();
                textures.add(singleTexture);
            }
        }

        if (textures != null && !textures.isEmpty()) {
            java.util.List<String> savedTextures = new java.util.ArrayList<>();
            // Each texture is copied and saved in normalized form, in the same order as the source
            // list: item/ruby.png and mypack:textures/item/gem give vortexpacks:item/ruby and
            // mypack:item/gem.
            for (String tex : textures) {
                String saved = normalizeTextureIdentifier(tex);
                savedTextures.add(saved);
                importTexture(tex, warnings);
            }
            outConfig.set(id + ".Pack.Textures", savedTextures);
            wrote = true;

            ConfigurationSection leatherArmor = section.getConfigurationSection("leather_armor");
            // Layer textures are added only for a LEATHER_ material that has a leather_armor
            // section or a top-level color. The top-level color is not written here:
            // importItemFile has already written it, and a leather_armor color then overwrites the
            // same Color keys.
            if ((leatherArmor != null || colorStr != null) && material.startsWith("LEATHER_")) {
                String layer1Base = null;
                String layer2Base = null;

                if (leatherArmor != null) {
                    String lColor = leatherArmor.getString("color");
                    if (lColor != null) {
                        parseAndSetColor(outConfig, id + ".Color.", lColor);
                    }
                    // outer_texture supplies the layer 1 base and inner_texture the layer 2 base.
                    layer1Base = leatherArmor.getString("outer_texture");
                    layer2Base = leatherArmor.getString("inner_texture");
                }

                // Without outer_texture, the first texture without its .png is used, and layer 2
                // falls back to the layer 1 base. The textures list [item/ruby_helmet.png] yields
                // vortexpacks:item/ruby_helmet_layer_1 and vortexpacks:item/ruby_helmet_layer_2.
                if (layer1Base == null) {
                    layer1Base = textures.get(0);
                    if (layer1Base.toLowerCase().endsWith(".png")) {
                        layer1Base = layer1Base.substring(0, layer1Base.length() - 4);
                    }
                }
                if (layer2Base == null) {
                    layer2Base = layer1Base;
                }

                String layer1 = layer1Base.endsWith("_layer_1") ? layer1Base : layer1Base + "_layer_1";
                String layer2 = layer2Base.endsWith("_layer_2") ? layer2Base : layer2Base + "_layer_2";

                if (!layer1.contains(":")) {
                    layer1 = "vortexpacks:" + layer1;
                }
                if (!layer2.contains(":")) {
                    layer2 = "vortexpacks:" + layer2;
                }

                outConfig.set(id + ".Pack.Layer 1 Texture", layer1);
                outConfig.set(id + ".Pack.Layer 2 Texture", layer2);

                importArmorTexture(layer1, warnings);
                importArmorTexture(layer2, warnings);
            }
        }

        String customModel = pack.getString("model");
        if (customModel != null) {
            String savedModel = customModel;
            // A trailing .json is stripped for the saved key, but the raw value goes to
            // importModel, which handles the namespace and extension itself; item/sword.json is
            // saved as vortexpacks:item/sword.
            if (savedModel.toLowerCase().endsWith(".json")) {
                savedModel = savedModel.substring(0, savedModel.length() - 5);
            }
            if (!savedModel.contains(":")) {
                savedModel = "vortexpacks:" + savedModel;
            }
            outConfig.set(id + ".Pack.Model", savedModel);
            importModel(customModel, warnings);
            wrote = true;
        }

        return wrote;
    }

    /**
     * Converts every entry that is neither a noteblock block nor furniture, so a plain item
     * carries over even when it has only a name and a material. Entries without displayname or
     * material get the id and PAPER.
     */
    private boolean importItemFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Set<String> keys = config.getKeys(false);
            YamlConfiguration outConfig = new YamlConfiguration();
            YamlConfiguration armorOut = new YamlConfiguration();
            boolean hasChanges = false;
            boolean hasArmorChanges = false;

            for (String id : keys) {
                if (!config.isConfigurationSection(id)) continue;
                ConfigurationSection section = config.getConfigurationSection(id);
                if (section == null) continue;

                if (section.contains("Mechanics.noteblock")) continue;
                if (section.contains("Mechanics.furniture")) continue;
                
                // The missing-only check scans the whole item list for a matching id, once for
                // each entry.
                if (missingOnly && itemsConfig.getItems().stream().anyMatch(i -> i.getId().equals(id))) continue;

                String displayName = section.getString("displayname", id);
                String material = section.getString("material", "PAPER");
                String colorStr = section.getString("color");
                List<String> lore = section.getStringList("lore");

                String itemPrefix = id + ".Item.";
                outConfig.set(itemPrefix + "Name", displayName);
                outConfig.set(itemPrefix + "Material", material);
                if (lore != null && !lore.isEmpty()) {
                    outConfig.set(itemPrefix + "Lore", lore);
                }

                // A missing or unparsable color writes no Color keys.
                parseAndSetColor(outConfig, id + ".Color.", colorStr);
                
                if (section.contains("Enchantments")) {
                    ConfigurationSection enchants = section.getConfigurationSection("Enchantments");
                    if (enchants != null) {
                        // Enchantments are copied as the section's direct key-value map; item
                        // flags, attribute modifiers, potion effects and persistent data are
                        // copied as they stand under new key names, with no conversion.
                        outConfig.set(itemPrefix + "Enchantments", enchants.getValues(false));
                    }
                }
                
                if (section.contains("ItemFlags")) {
                    outConfig.set(itemPrefix + "Item Flags", section.getStringList("ItemFlags"));
                }
                
                if (section.contains("AttributeModifiers")) {
                    outConfig.set(itemPrefix + "Attribute Modifiers", section.getMapList("AttributeModifiers"));
                }
                
                if (section.contains("PotionEffects")) {
                    outConfig.set(itemPrefix + "Potion Effects", section.getMapList("PotionEffects"));
                }
                
                if (section.contains("PersistentData")) {
                    outConfig.set(itemPrefix + "Persistent Data", section.getMapList("PersistentData"));
                }
                
                ConfigurationSection pack = section.getConfigurationSection("Pack");
                if (pack != null) {
                    // Custom model data goes under Item only when it is above zero, and this
                    // happens before the Pack resources are applied.
                    int customModelData = pack.getInt("custom_model_data", 0);
                    if (customModelData > 0) {
                        outConfig.set(itemPrefix + "Custom Model Data", customModelData);
                    }
                    applyOraxenItemPackResources(id, section, outConfig, warnings);
                }

                hasChanges = true;
                importedCount.getAndIncrement();
            }

            if (hasChanges) {
                // A failed item save returns false at once; a file with no converted entries
                // writes nothing and still returns true.
                if (!saveOrMergeOutput("Items", file.getName(), outConfig, explicitOutFile, missingOnly)) {
                    return false;
                }
            }
            if (hasArmorChanges && explicitOutFile == null) {
                saveToFile("Armors", file.getName().replace(".yml", "_armors.yml").replace(".yaml", "_armors.yaml"), armorOut);
            }
            return true;
        } catch (Exception e) {
            warnings.add("Failed to process item file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps only entries that have Mechanics.furniture, and accepts both Oraxen's lower-case keys
     * and capitalised variants for name, material, pack and color.
     */
    private boolean importFurnitureFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Set<String> keys = config.getKeys(false);
            YamlConfiguration outConfig = new YamlConfiguration();
            boolean hasChanges = false;

            for (String id : keys) {
                if (!config.isConfigurationSection(id)) continue;
                ConfigurationSection section = config.getConfigurationSection(id);
                if (section == null) continue;

                if (!section.contains("Mechanics.furniture")) continue;
                
                // Skip if missingOnly and already exists in our config
                if (missingOnly && furnitureConfig.getFurniture().containsKey(id)) continue;

                // Handle both displayname and Display Name
                String displayName = section.getString("displayname");
                // Lookup order is displayname, then Display Name, then the id. An empty
                // displayname also falls back to the id, but an empty Display Name is kept as is.
                if (displayName == null) {
                    displayName = section.getString("Display Name", id);
                } else if (displayName.isEmpty()) {
                    displayName = id;
                }
                
                // Handle both material and Material
                String material = section.getString("material");
                if (material == null) {
                    material = section.getString("Material", "PAPER");
                }
                
                // Check for Pack section - handle both Pack and pack
                ConfigurationSection packSection = section.getConfigurationSection("Pack");
                if (packSection == null) {
                    packSection = section.getConfigurationSection("pack");
                }
                // Custom model data is read from whichever pack section was found, and is 0 when
                // there is none.
                int packCustomModelData = packSection != null ? packSection.getInt("custom_model_data", 0) : 0;

                // Save in Vortex Packs format
                // Display Name is stored at root level and as the item name
                outConfig.set(id + ".Display Name", displayName);
                outConfig.set(id + ".Item.Material", material);
                outConfig.set(id + ".Item.Name", displayName);
                if (packCustomModelData > 0) {
                    outConfig.set(id + ".Item.Custom Model Data", packCustomModelData);
                }
                
                // Handle Color
                String furnitureColorStr = section.getString("color");
                if (furnitureColorStr == null) {
                    furnitureColorStr = section.getString("Color");
                }
                if (furnitureColorStr != null) {
                    parseAndSetColor(outConfig, id + ".Color.", furnitureColorStr);
                }

                ConfigurationSection furnitureMech = section.getConfigurationSection("Mechanics.furniture");
                if (furnitureMech != null) {
                    // The furniture type defaults to ITEM_FRAME. Limited-placing flags default to
                    // false, its type to DENY, and its lists to empty. Absent sound keys are set
                    // to null, which in Bukkit config removes the path, so they produce no entry.
                    outConfig.set(id + ".Mechanics.Type", furnitureMech.getString("type", "ITEM_FRAME"));
                    
                    ConfigurationSection limitedPlacing = furnitureMech.getConfigurationSection("limited_placing");
                    if (limitedPlacing != null) {
                        outConfig.set(id + ".Mechanics.Limited Placing.Roof", limitedPlacing.getBoolean("roof"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Floor", limitedPlacing.getBoolean("floor"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Wall", limitedPlacing.getBoolean("wall"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Type", limitedPlacing.getString("type", "DENY"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Block Types", limitedPlacing.getStringList("block_types"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Block Tags", limitedPlacing.getStringList("block_tags"));
                        outConfig.set(id + ".Mechanics.Limited Placing.Oraxen Blocks", limitedPlacing.getStringList("oraxen_blocks"));
                    }
                    
                    ConfigurationSection sounds = furnitureMech.getConfigurationSection("block_sounds");
                    if (sounds != null) {
                        outConfig.set(id + ".Mechanics.Block Sounds.Place Sound", sounds.getString("place_sound"));
                        outConfig.set(id + ".Mechanics.Block Sounds.Break Sound", sounds.getString("break_sound"));
                        outConfig.set(id + ".Mechanics.Block Sounds.Hit Sound", sounds.getString("hit_sound"));
                        outConfig.set(id + ".Mechanics.Block Sounds.Step Sound", sounds.getString("step_sound"));
                        outConfig.set(id + ".Mechanics.Block Sounds.Fall Sound", sounds.getString("fall_sound"));
                    }
                    
                    // Barrier is always written, as false when absent; the barriers map list is
                    // copied only when present.
                    outConfig.set(id + ".Mechanics.Barrier", furnitureMech.getBoolean("barrier"));
                    if (furnitureMech.contains("barriers")) {
                        java.util.List<Map<?, ?>> barriers = furnitureMech.getMapList("barriers");
                        outConfig.set(id + ".Mechanics.Barriers", barriers);
                    }
                    
                    ConfigurationSection drop = furnitureMech.getConfigurationSection("drop");
                    if (drop != null) {
                        outConfig.set(id + ".Mechanics.Drop.SilkTouch", drop.getBoolean("silktouch"));
                        // Loots are handled as for blocks, except the percentage goes to a
                        // Probability key under Mechanics.Drop: a probability of 0.5 becomes 50.0.
                        java.util.List<Map<?, ?>> lootsList = drop.getMapList("loots");
                        if (lootsList != null) {
                            int lootIdx = 0;
                            for (java.util.Map<?, ?> lootMap : lootsList) {
                                String item = (String) lootMap.get("oraxen_item");
                                if (item == null) {
                                    item = (String) lootMap.get("item");
                                }
                                Double probability = 1.0;
                                Object probObj = lootMap.get("probability");
                                if (probObj instanceof Number) {
                                    probability = ((Number) probObj).doubleValue();
                                }
                                if (item != null) {
                                    String lootKey = "loot_" + (lootIdx++);
                                    outConfig.set(id + ".Mechanics.Drop.Loots." + lootKey + ".Item", item);
                                    outConfig.set(id + ".Mechanics.Drop.Loots." + lootKey + ".Probability", probability * 100.0);
                                }
                            }
                        }
                    }
                }

                // Under Pack, the custom model data is written even when it is 0, next to the Item
                // copy above that is written only for positive values.
                if (packSection != null) {
                    // Save Pack section in Vortex Packs format
                    outConfig.set(id + ".Pack.Custom Model Data", packSection.getInt("custom_model_data", 0));
                    // The texture is copied before it is normalized for saving, and a failed copy
                    // still leaves the key written.
                    String texture = packSection.getString("texture");
                    if (texture != null) {
                        importTexture(texture, warnings);
                        // Namespace defaults to vortexpacks
                        String savedTexture = normalizeTextureIdentifier(texture);
                        outConfig.set(id + ".Pack.Texture", savedTexture);
                    }

                    String customModel = packSection.getString("model");
                    if (customModel != null) {
                        importModel(customModel, warnings);
                        String savedModel = customModel;
                        // The model key loses a trailing .json and gains vortexpacks: when it has
                        // no namespace, while importModel receives the raw value.
                        if (savedModel.toLowerCase().endsWith(".json")) {
                            savedModel = savedModel.substring(0, savedModel.length() - 5);
                        }
                        if (!savedModel.contains(":")) {
                            savedModel = "vortexpacks:" + savedModel;
                        }
                        outConfig.set(id + ".Pack.Model", savedModel);
                    }
                }

                hasChanges = true;
                importedCount.getAndIncrement();
            }

            if (!hasChanges) return true;
            return saveOrMergeOutput("Furniture", file.getName(), outConfig, explicitOutFile, missingOnly);
        } catch (Exception e) {
            warnings.add("Failed to process furniture file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the config to fileName inside folder under the data folder, replacing any existing
     * content; a failed save is only logged, so the caller still reports success.
     */
    private void saveToFile(String folder, String fileName, YamlConfiguration config) {
        File dir = new File(plugin.getDataFolder(), folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File outFile = new File(dir, fileName);
        try {
            config.save(outFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + folder + " to " + outFile.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * When {@code explicitOutFile} is null, writes {@code config} to {@code folder/fileName} under the plugin data folder.
     * When non-null, merges the delta keys into that file, and in missing-only mode into {@code folder/fileName}. A
     * ".yml-done" name is written as ".yml", the name the loader reads.
     */
    private boolean saveOrMergeOutput(String folder, String fileName, YamlConfiguration config, File explicitOutFile, boolean missingOnly) {
        // A name such as bar.YML-done becomes bar.yml; .yaml names and all other names pass
        // through unchanged.
        fileName = fileName.replaceFirst("(?i)\\.yml-done$", ".yml");
        // In missing-only mode without an explicit target, output is merged into the data-folder
        // file of the same name, so entries already there survive; a full import overwrites that
        // file instead.
        if (explicitOutFile == null && missingOnly) {
            explicitOutFile = new File(new File(plugin.getDataFolder(), folder), fileName);
        }
        if (explicitOutFile != null) {
            try {
                mergeAndSave(explicitOutFile, config);
                return true;
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to merge/save to " + explicitOutFile.getPath() + ": " + e.getMessage());
                return false;
            }
        }
        saveToFile(folder, fileName, config);
        return true;
    }

    /**
     * Loads the existing file when present and replaces each top-level id from the delta with the
     * delta's full section. An id present in both ends up exactly as in the delta, and ids found
     * only in the file stay. A missing parent folder is created first, and failure to create it
     * throws.
     */
    private void mergeAndSave(File outFile, YamlConfiguration delta) throws IOException {
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Could not create directory: " + parent.getPath());
            }
        }
        YamlConfiguration merged = outFile.exists() ? YamlConfiguration.loadConfiguration(outFile) : new YamlConfiguration();
        for (String key : delta.getKeys(false)) {
            if (delta.isConfigurationSection(key)) {
                ConfigurationSection sec = delta.getConfigurationSection(key);
                if (sec != null) {
                    merged.createSection(key, sec.getValues(true));
                }
            } else {
                merged.set(key, delta.get(key));
            }
        }
        merged.save(outFile);
    }
    
    /**
     * Accepts #RRGGBB hex, comma-separated r,g,b, or a decimal packed integer, and writes R, G and
     * B under path. #FF8000 and 16744448 both give R 255, G 128, B 0, and 255, 128, 0 is split and
     * trimmed. Parse errors are swallowed; in the comma form a bad later part leaves the earlier
     * channels written, and the comma values are not range-checked.
     */
    private void parseAndSetColor(YamlConfiguration out, String path, String colorStr) {
        if (colorStr == null) return;
        try {
            if (colorStr.startsWith("#")) {
                int color = Integer.parseInt(colorStr.substring(1), 16);
                out.set(path + "R", (color >> 16) & 0xFF);
                out.set(path + "G", (color >> 8) & 0xFF);
                out.set(path + "B", color & 0xFF);
            } else if (colorStr.contains(",")) {
                String[] parts = colorStr.split(",");
                if (parts.length == 3) {
                    out.set(path + "R", Integer.parseInt(parts[0].trim()));
                    out.set(path + "G", Integer.parseInt(parts[1].trim()));
                    out.set(path + "B", Integer.parseInt(parts[2].trim()));
                }
            } else {
                try {
                    int color = Integer.parseInt(colorStr);
                    out.set(path + "R", (color >> 16) & 0xFF);
                    out.set(path + "G", (color >> 8) & 0xFF);
                    out.set(path + "B", color & 0xFF);
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Turns a texture reference into a source file and copies it, together with any .mcmeta and _e
     * emissive companions, to Global/assets/<namespace>/textures. mypack:textures/item/gem gives
     * namespace mypack and file item/gem.png, copied to
     * Global/assets/mypack/textures/item/gem.png. Returns true only when the main copy succeeds.
     */
    private boolean importTexture(String texturePath, List<String> warnings) {
        if (texturePath == null || texturePath.isEmpty()) return false;

        String namespace = "vortexpacks";
        String path = texturePath;

        if (texturePath.contains(":")) {
            String[] parts = texturePath.split(":", 2);
            namespace = parts[0];
            path = parts[1];
        }
        
        // One leading textures/ or assets/<namespace>/textures/ prefix is removed; other folders
        // stay part of the file path.
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        } else if (path.startsWith("assets/" + namespace + "/textures/")) {
            path = path.substring(("assets/" + namespace + "/textures/").length());
        }

        String fileName = path;
        if (!fileName.toLowerCase().endsWith(".png")) {
            fileName += ".png";
        }
        
        // The non-armor lookup never reaches the lenient layer matching.
        File sourceTexture = findTextureFile(namespace, fileName, false);
        if (sourceTexture == null) {
            warnings.add("Texture file not found for " + texturePath);
            return false;
        }

        File destTexture = new File(getGlobalDirectory(), "assets/" + namespace + "/textures/" + fileName);
        try {
            Files.createDirectories(destTexture.getParentFile().toPath());
            Files.copy(sourceTexture.toPath(), destTexture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            // Check for mcmeta
            File sourceMeta = new File(sourceTexture.getPath() + ".mcmeta");
            // An animation file sits beside the texture as gem.png.mcmeta and is copied under the
            // same suffix, replacing any existing copy.
            if (sourceMeta.exists()) {
                File destMeta = new File(destTexture.getPath() + ".mcmeta");
                Files.copy(sourceMeta.toPath(), destMeta.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Check for emissive texture (_e.png)
            String baseName = sourceTexture.getPath();
            if (baseName.toLowerCase().endsWith(".png")) {
                baseName = baseName.substring(0, baseName.length() - 4);
            }
            
            String destBaseName = destTexture.getPath();
            if (destBaseName.toLowerCase().endsWith(".png")) {
                destBaseName = destBaseName.substring(0, destBaseName.length() - 4);
            }

            File sourceEmissive = new File(baseName + "_e.png");
            // The emissive companion sits next to the source as <name>_e.png, which for gem.png is
            // gem_e.png, and is written beside the destination under the same suffix, together
            // with its own .mcmeta.
            if (sourceEmissive.exists()) {
                File destEmissive = new File(destBaseName + "_e.png");
                Files.copy(sourceEmissive.toPath(), destEmissive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                
                File sourceEmissiveMeta = new File(sourceEmissive.getPath() + ".mcmeta");
                if (sourceEmissiveMeta.exists()) {
                    File destEmissiveMeta = new File(destEmissive.getPath() + ".mcmeta");
                    Files.copy(sourceEmissiveMeta.toPath(), destEmissiveMeta.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

             // Also copy a standalone _e.png.mcmeta if it wasn't copied above
            File sourceEmissiveMeta = new File(baseName + "_e.png.mcmeta");
            // A _e.png.mcmeta is still copied when there is no _e.png, but never over an existing
            // destination file.
            if (sourceEmissiveMeta.exists()) {
                File destEmissiveMeta = new File(destBaseName + "_e.png.mcmeta");
                 if (!destEmissiveMeta.exists()) {
                      Files.copy(sourceEmissiveMeta.toPath(), destEmissiveMeta.toPath(), StandardCopyOption.REPLACE_EXISTING);
                 }
            }
            return true;
        } catch (IOException e) {
            warnings.add("Failed to copy texture " + texturePath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves a model reference like a texture, but with models/ and .json, then copies it to
     * Global/assets/<namespace>/models while rewriting its textures map and importing each
     * referenced texture. Returns true when the rewritten model is written; a missing file or
     * unparsable JSON adds a warning and returns false.
     */
    private boolean importModel(String modelPath, List<String> warnings) {
        if (modelPath == null || modelPath.isEmpty()) return false;
        
        // Handle namespace
        String namespace = "vortexpacks";
        String path = modelPath;
        
        if (modelPath.contains(":")) {
            String[] parts = modelPath.split(":", 2);
            namespace = parts[0];
            path = parts[1];
        }
        
        // Remove potential directory prefixes
        if (path.startsWith("models/")) {
            path = path.substring("models/".length());
        } else if (path.startsWith("assets/" + namespace + "/models/")) {
            path = path.substring(("assets/" + namespace + "/models/").length());
        }
        
        String fileName = path;
        if (!fileName.toLowerCase().endsWith(".json")) {
            fileName += ".json";
        }
        
        // List of potential source roots
        java.util.List<String> roots = new java.util.ArrayList<>();
        // The fixed roots are tried in order, with pack/assets/<namespace>/models first, before
        // any recursive search.
        roots.add("pack/assets/" + namespace + "/models/");
        roots.add("pack/models/");
        roots.add("models/");
        
        File sourceModel = null;
        for (String root : roots) {
            File file = new File(getSourceDirectory(), root + fileName);
            if (file.exists()) {
                sourceModel = file;
                break;
            }
        }
        
        // Fallback: search recursively in the pack folder, then the whole plugin folder
        if (sourceModel == null) {
             sourceModel = findFileRecursive(new File(getSourceDirectory(), "pack"), fileName);
             if (sourceModel == null) {
                 sourceModel = findFileRecursive(getSourceDirectory(), fileName); // Broad search as last resort
             }
        }

        if (sourceModel == null) {
            warnings.add("Model file not found for " + modelPath);
            return false;
        }

        File destModel = new File(getGlobalDirectory(), "assets/" + namespace + "/models/" + fileName);
        try {
            Files.createDirectories(destModel.getParentFile().toPath());
            
             // Read and parse model to process textures
            String content = new String(Files.readAllBytes(sourceModel.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            
            // Use Gson to modify JSON and save
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(content).getAsJsonObject();
            
            // Only string texture values are rewritten; any other value is copied into the new
            // object unchanged under the same key. A JSON root that is not an object makes
            // getAsJsonObject throw, and the catch turns that into a warning.
            if (json.has("textures") && json.get("textures").isJsonObject()) {
                com.google.gson.JsonObject textures = json.getAsJsonObject("textures");
                com.google.gson.JsonObject patchedTextures = new com.google.gson.JsonObject();
                
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : textures.entrySet()) {
                    String key = entry.getKey();
                    if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                        String value = entry.getValue().getAsString();
                        
                        // 1. Strip the textures/ folder from namespace:textures/path or textures/path
                        if (value.contains(":textures/")) {
                            // mypack:textures/item/gem becomes mypack:item/gem, and
                            // textures/item/gem becomes item/gem.
                            value = value.replace(":textures/", ":");
                        } else if (value.startsWith("textures/")) {
                            value = value.substring("textures/".length());
                        }
                        
                        // 2. Import texture unless it's a minecraft texture
                        boolean imported = false;
                        // Textures under minecraft: are left to the base game and are not copied.
                        if (!value.startsWith("minecraft:")) {
                            imported = importTexture(value, warnings);
                        }
                        
                        // 3. Add the model's namespace if missing to an imported texture; others
                        // stay base game textures or #references
                        String savedTexture = value;
                        if (savedTexture.startsWith("textures/")) savedTexture = savedTexture.substring(9);
                        // The model's namespace is added only to an unqualified value whose copy
                        // succeeded: item/gem in a model from namespace mypack is saved as
                        // mypack:item/gem. A value whose copy failed is written as given.
                        if (imported && !savedTexture.contains(":")) {
                            savedTexture = namespace + ":" + savedTexture;
                        }
                        
                        patchedTextures.addProperty(key, savedTexture);
                    } else {
                        patchedTextures.add(key, entry.getValue());
                    }
                }
                json.add("textures", patchedTextures);
            }
            
            // Check for parent model
            if (json.has("parent") && json.get("parent").isJsonPrimitive()) {
                String parent = json.get("parent").getAsString();
                // The parent is imported recursively unless it is a minecraft: model or names this
                // same model, ignoring case.
                if (!parent.startsWith("minecraft:") && !parent.equalsIgnoreCase(modelPath)) {
                    importModel(parent, warnings);
                }
            }
            
            // Write back formatted
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
            // The rewritten JSON is written pretty-printed as UTF-8, replacing any existing file
            // at the destination.
            Files.write(destModel.toPath(), gson.toJson(json).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            
            return true;
        } catch (Exception e) {
            warnings.add("Failed to copy/patch model " + modelPath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Searches the Oraxen folder in stages and returns the first hit: fixed roots, a recursive
     * search in pack, a search over the whole folder, the bare file name, and for armor a lenient
     * layer match. Returns null when every stage misses.
     */
    private File findTextureFile(String namespace, String fileName, boolean isArmor) {
        // With isArmor, the first four roots point into a models/armor/ subfolder; without it,
        // they are the same paths as the last four.
        String armorPath = isArmor ? "models/armor/" : "";
        
        // Possible roots inside the Oraxen folder
        java.util.List<String> roots = new java.util.ArrayList<>();
        
        // Pack asset folders (armor subfolder first when looking for armor)
        roots.add("pack/assets/" + namespace + "/textures/" + armorPath);
        roots.add("pack/assets/minecraft/textures/" + armorPath);
        roots.add("pack/textures/" + armorPath);
        roots.add("textures/" + armorPath);
        
        // Items/Blocks/Furniture folders as roots
        roots.add("items/");
        roots.add("blocks/");
        roots.add("furniture/");
        
        // Texture roots without the armor subfolder
        roots.add("pack/assets/" + namespace + "/textures/");
        roots.add("pack/assets/minecraft/textures/");
        roots.add("pack/textures/");
        roots.add("textures/");

        // 1. Try standard relative locations with ORIGINAL filename
        for (String root : roots) {
            // Try with path as is (e.g. iron_chestplate_layer_1.png)
            File file = new File(getSourceDirectory(), root + fileName);
            if (file.exists()) return file;
            
            if (isArmor && !root.endsWith(armorPath) && !root.equals("pack/assets/" + namespace + "/textures/") && !root.equals("pack/assets/minecraft/textures/") && !root.equals("pack/textures/") && !root.equals("textures/")) {
                 File fileNoArmor = new File(getSourceDirectory(), root + fileName);
                 if (fileNoArmor.exists()) return fileNoArmor;
            }
        }

        // 2. Recursive search within the pack folder
        File packFolder = new File(getSourceDirectory(), "pack");
        if (packFolder.exists()) {
            File found = findFileRecursive(packFolder, fileName);
            if (found != null) return found;
        }
        
        // 3. Last resort: a broad search for the file name anywhere in the plugin folder
        File found = findFileRecursive(getSourceDirectory(), fileName);
        if (found != null) return found;

        // If still not found, search by the bare file name without its directories
        if (fileName.contains("/")) {
             String justName = fileName.substring(fileName.lastIndexOf("/") + 1);
             File lazyFound = findFileRecursive(getSourceDirectory(), justName);
             if (lazyFound != null) return lazyFound;
        }
        
        // 4. Special fallback for armor layer textures with differing names
        if (isArmor && fileName.contains("_layer_")) {
             String layerPart = fileName.substring(fileName.indexOf("_layer_"));
             String baseName = fileName.substring(0, fileName.indexOf("_layer_"));
             
             // Drop the last underscore segment (e.g. iron_chestplate -> iron)
             String base = baseName;
             if (base.contains("_")) {
                 base = base.substring(0, base.lastIndexOf("_"));
             }

             String prefix = base;
             if (prefix.contains("/")) {
                 prefix = prefix.substring(prefix.lastIndexOf("/") + 1);
             }

             if (prefix.length() > 2) {
                 File lenient = findArmorFileLenient(getSourceDirectory(), prefix, layerPart);
                 if (lenient != null) return lenient;
             }
             
             // Double fallback: try removing common suffixes if base still doesn't match
             String[] suffixes = {"_helmet", "_chestplate", "_leggings", "_boots", "_armor", "_chest", "_head", "_feet", "_piece"};
             for (String suffix : suffixes) {
                 if (baseName.endsWith(suffix)) {
                     String altBase = baseName.substring(0, baseName.length() - suffix.length());
                     String altPrefix = altBase;
                     if (altPrefix.contains("/")) altPrefix = altPrefix.substring(altPrefix.lastIndexOf("/") + 1);
                     if (altPrefix.length() > 2) {
                         File altLenient = findArmorFileLenient(getSourceDirectory(), altPrefix, layerPart);
                         if (altLenient != null) return altLenient;
                     }
                 }
             }
        }
        
        return null;
    }

    /**
     * Searches depth-first and ignores case; returns the first file in listing order whose name
     * contains the prefix and ends with the layer part, or null.
     */
    private File findArmorFileLenient(File folder, String prefix, String layerPart) {
        if (!folder.exists() || !folder.isDirectory()) return null;
        File[] files = folder.listFiles();
        if (files == null) return null;
        
        for (File file : files) {
            if (file.isDirectory()) {
                File found = findArmorFileLenient(file, prefix, layerPart);
                if (found != null) return found;
            } else {
                String name = file.getName().toLowerCase();
                // If it contains the prefix (case insensitive) and ends with the same layer part, take it
                if (name.contains(prefix.toLowerCase()) && name.endsWith(layerPart.toLowerCase())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Finds a file by relative path or, failing that, by its last name segment. At each level the
     * exact relative path is tried first. Among name matches, one whose absolute path ends with
     * the whole target wins, and otherwise the first match found is returned. For the target
     * item/gem.png, .../textures/item/gem.png beats an earlier .../other/gem.png.
     */
    private File findFileRecursive(File folder, String targetPath) {
        if (!folder.exists() || !folder.isDirectory()) return null;
        
        // Check if the exact path exists here
        File exact = new File(folder, targetPath);
        if (exact.exists() && !exact.isDirectory()) return exact;

        File[] files = folder.listFiles();
        if (files == null) return null;
        
        String searchName = targetPath;
        if (searchName.contains("/")) {
            searchName = searchName.substring(searchName.lastIndexOf("/") + 1);
        }

        File firstMatch = null;
        for (File file : files) {
            if (file.isDirectory()) {
                File found = findFileRecursive(file, targetPath);
                if (found != null) {
                    String abs = found.getAbsolutePath().replace("\\", "/").toLowerCase();
                    String tar = targetPath.replace("\\", "/").toLowerCase();
                    // Backslashes are turned into slashes and case is ignored, so the suffix check
                    // also works on Windows paths.
                    if (abs.endsWith(tar)) return found;
                    if (firstMatch == null) firstMatch = found;
                }
            } else if (file.getName().equalsIgnoreCase(searchName)) {
                // When the target has no slash, a name match already equals the whole target and
                // is returned at once.
                if (!targetPath.contains("/")) return file;
                String abs = file.getAbsolutePath().replace("\\", "/").toLowerCase();
                String tar = targetPath.replace("\\", "/").toLowerCase();
                if (abs.endsWith(tar)) return file;
                if (firstMatch == null) firstMatch = file;
            }
        }
        
        return firstMatch;
    }

    @Override
    public void importItems(boolean missingOnly) {
        // The item walk also runs the furniture converter on every file, so the reported item
        // count includes furniture entries.
        File itemsFolder = new File(getSourceDirectory(), getItemsFolder());
        if (!itemsFolder.exists() || !itemsFolder.isDirectory()) {
            plugin.getLogger().warning("[Oraxen Importer] Items folder not found: " + itemsFolder.getPath());
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importFolderRecursive(itemsFolder, warnings, importedCount, missingOnly, "item");

        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " items.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    /**
     * Copies one armor layer texture and its .mcmeta into Global/assets/<namespace>/textures;
     * unlike importTexture, it strips no textures/ prefix and copies no emissive companion.
     * vortexpacks:armor/ruby_layer_1 is looked up as armor/ruby_layer_1.png.
     */
    private void importArmorTexture(String texturePath, List<String> warnings) {
        String namespace = "vortexpacks";
        String path = texturePath;

        if (texturePath.contains(":")) {
            String[] parts = texturePath.split(":", 2);
            namespace = parts[0];
            path = parts[1];
        }

        String fileName = path;
        if (!fileName.toLowerCase().endsWith(".png")) {
            fileName += ".png";
        }
        
        File sourceTexture = findTextureFile(namespace, fileName, true);
        if (sourceTexture == null) {
            warnings.add("Armor texture file not found for " + texturePath);
            return;
        }

        File destTexture = new File(getGlobalDirectory(), "assets/" + namespace + "/textures/" + fileName);
        try {
            Files.createDirectories(destTexture.getParentFile().toPath());
            Files.copy(sourceTexture.toPath(), destTexture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            // Check for mcmeta
            File sourceMeta = new File(sourceTexture.getPath() + ".mcmeta");
            if (sourceMeta.exists()) {
                File destMeta = new File(destTexture.getPath() + ".mcmeta");
                Files.copy(sourceMeta.toPath(), destMeta.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            warnings.add("Failed to copy armor texture " + texturePath + ": " + e.getMessage());
        }
    }

    @Override
    public void importSounds(boolean missingOnly) {
        // Sounds come from a single sound.yml at the top of the Oraxen folder and not from the
        // sounds folder, and they are always written to Sounds/sound.yml.
        File soundsFile = new File(getSourceDirectory(), "sound.yml");
        if (!soundsFile.exists()) {
            plugin.getLogger().warning("[Oraxen Importer] sound.yml not found in Oraxen folder.");
            return;
        }

        List<String> warnings = new ArrayList<>();
        AtomicInteger importedCount = new AtomicInteger(0);

        importSoundFile(soundsFile, warnings, importedCount, missingOnly, null);

        plugin.getLogger().info("[Oraxen Importer] Successfully imported " + importedCount.get() + " sounds.");
        net.zenvanor.vortexpacks.api.VortexPacksApi.reloadConfigs();
        printWarnings(warnings);
    }

    /**
     * Reads the entries under the top-level sounds section; a file without that section succeeds
     * with nothing written. Each entry needs a sound key or a non-empty sounds list, of which only
     * the first element is used.
     */
    private boolean importSoundFile(File file, List<String> warnings, AtomicInteger importedCount, boolean missingOnly, File explicitOutFile) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection soundsSection = config.getConfigurationSection("sounds");
            if (soundsSection == null) return true;

            YamlConfiguration outConfig = new YamlConfiguration();
            boolean hasChanges = false;

            for (String id : soundsSection.getKeys(false)) {
                if (!soundsSection.isConfigurationSection(id)) continue;
                if (missingOnly && soundsConfig.getSounds().containsKey(id)) continue;

                ConfigurationSection section = soundsSection.getConfigurationSection(id);
                if (section == null) continue;

                String soundPath = section.getString("sound");
                if (soundPath == null) {
                    java.util.List<String> sounds = section.getStringList("sounds");
                    soundPath = sounds != null && !sounds.isEmpty() ? sounds.get(0) : null;
                }
                
                if (soundPath == null) {
                    warnings.add("Skipping sound '" + id + "' in " + file.getPath() + ": Missing sound path");
                    continue;
                }

                // Category defaults to master, stream to false, and volume and pitch to 1.0; a
                // subtitle is written only when set.
                String category = section.getString("category", "master");
                String subtitle = section.getString("subtitle");
                boolean stream = section.getBoolean("stream", false);
                double volume = section.getDouble("volume", 1.0);
                double pitch = section.getDouble("pitch", 1.0);

                outConfig.set(id + ".Category", category);
                if (subtitle != null) outConfig.set(id + ".Subtitle", subtitle);
                outConfig.set(id + ".Stream", stream);
                outConfig.set(id + ".Volume", volume);
                outConfig.set(id + ".Pitch", pitch);
                
                java.util.List<String> soundsList = new java.util.ArrayList<>();
                // Strip .ogg and default namespace to vortexpacks
                String savedSound = soundPath;
                // custom/boom.ogg is saved as vortexpacks:custom/boom; only a lower-case .ogg is
                // stripped.
                if (savedSound.endsWith(".ogg")) savedSound = savedSound.substring(0, savedSound.length() - 4);
                if (!savedSound.contains(":")) savedSound = "vortexpacks:" + savedSound;
                soundsList.add(savedSound);
                outConfig.set(id + ".Sounds", soundsList);

                if (section.contains("jukebox_song")) {
                    ConfigurationSection jukebox = section.getConfigurationSection("jukebox_song");
                    if (jukebox != null) {
                        outConfig.set(id + ".Jukebox Song.Description", jukebox.getString("description"));
                        // Missing jukebox numbers read as 0, and a missing description is set to
                        // null, which writes no entry.
                        outConfig.set(id + ".Jukebox Song.Length In Seconds", jukebox.getInt("length_in_seconds"));
                        outConfig.set(id + ".Jukebox Song.Comparator Output", jukebox.getInt("comparator_output"));
                    }
                }

                // The raw path, not the saved form, is used to find the .ogg file.
                importSoundAsset(soundPath, warnings);
                hasChanges = true;
                importedCount.incrementAndGet();
            }

            if (!hasChanges) return true;
            return saveOrMergeOutput("Sounds", "sound.yml", outConfig, explicitOutFile, missingOnly);
        } catch (Exception e) {
            warnings.add("Failed to process sound file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Splits off a namespace, adds .ogg when absent, and copies the file to
     * Global/assets/<namespace>/sounds: custom/boom becomes
     * Global/assets/vortexpacks/sounds/custom/boom.ogg. No sounds/ prefix is stripped, and a
     * missing file only adds a warning.
     */
    private void importSoundAsset(String soundPath, List<String> warnings) {
        String namespace = "vortexpacks";
        String path = soundPath;

        if (soundPath.contains(":")) {
            String[] parts = soundPath.split(":", 2);
            namespace = parts[0];
            path = parts[1];
        }

        String fileName = path;
        if (!fileName.toLowerCase().endsWith(".ogg")) {
            fileName += ".ogg";
        }
        
        File sourceSound = findSoundFile(namespace, fileName);
        if (sourceSound == null) {
            warnings.add("Sound file not found for " + soundPath);
            return;
        }

        File destSound = new File(getGlobalDirectory(), "assets/" + namespace + "/sounds/" + fileName);
        try {
            Files.createDirectories(destSound.getParentFile().toPath());
            Files.copy(sourceSound.toPath(), destSound.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            warnings.add("Failed to copy sound " + soundPath + ": " + e.getMessage());
        }
    }

    /**
     * Uses the same staged search as for textures, without the armor and bare-name stages, and
     * returns the result of the whole-folder search, which may be null.
     */
    private File findSoundFile(String namespace, String fileName) {
        java.util.List<String> roots = new java.util.ArrayList<>();
        roots.add("pack/assets/" + namespace + "/sounds/");
        roots.add("pack/sounds/");
        roots.add("sounds/");

        for (String root : roots) {
            File file = new File(getSourceDirectory(), root + fileName);
            if (file.exists()) return file;
        }

        File packFolder = new File(getSourceDirectory(), "pack");
        if (packFolder.exists()) {
            File found = findFileRecursive(packFolder, fileName);
            if (found != null) return found;
        }

        return findFileRecursive(getSourceDirectory(), fileName);
    }

    /**
     * These names are relative to the Oraxen folder. Furniture shares the items folder, and the
     * block and sound imports here read the items folder and sound.yml instead of the blocks and
     * sounds names.
     */
    @Override
    public String getGlyphsFolder() {
        return "glyphs";
    }

    @Override
    public String getItemsFolder() {
        return "items";
    }

    @Override
    public String getBlocksFolder() {
        return "blocks";
    }

    @Override
    public String getArmorsFolder() {
        return "armors";
    }
    
    @Override
    public String getFurnitureFolder() {
        return "items";
    }
    
    @Override
    public String getSoundsFolder() {
        return "sounds";
    }

    /**
     * Gives callers outside the class the same folder that every source lookup here uses.
     */
    public File getOraxenPluginFolder() {
        return getSourceDirectory();
    }

    /**
     * items.yml-done counts as a data file as well as .yml and .yaml; the check ignores case, and
     * a null name gives false.
     */
    public static boolean isOraxenYamlDataFile(String fileName) {
        if (fileName == null) return false;
        String n = fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".yml") || n.endsWith(".yaml") || n.endsWith(".yml-done");
    }

    /**
     * Converts a single Oraxen YAML file into the corresponding Vortex Packs file under the plugin data folder.
     * Root folders are case-insensitive at the start of {@code vortexRelative}; subfolders are preserved (e.g.
     * {@code Items/ui/file.yml}). If the destination file already exists, entries are merged into it.
     */
    public ImportFileResult importOraxenFileToTarget(String oraxenRelative, String vortexRelative) {
        // Checks run in this order: empty paths, source extension, destination extension, source
        // containment and existence, destination root, destination file part, then destination
        // containment. The first failure returns a count of 0.
        List<String> warnings = new ArrayList<>();
        String fromNorm = normalizeRelativePath(oraxenRelative);
        String toNorm = normalizeRelativePath(vortexRelative);
        if (fromNorm.isEmpty()) {
            return new ImportFileResult(0, warnings, "Source path is empty.");
        }
        if (toNorm.isEmpty()) {
            return new ImportFileResult(0, warnings, "Destination path is empty.");
        }
        if (!isOraxenYamlDataFile(fromNorm.toLowerCase(Locale.ROOT))) {
            return new ImportFileResult(0, warnings, "Source must be a .yml, .yaml, or .yml-done file.");
        }
        String toLow = toNorm.toLowerCase(Locale.ROOT);
        if (!toLow.endsWith(".yml") && !toLow.endsWith(".yaml")) {
            return new ImportFileResult(0, warnings, "Destination must end with .yml or .yaml.");
        }
        File oraxenRoot = getSourceDirectory();
        File fromFile = new File(oraxenRoot, fromNorm);
        try {
            File orCanon = oraxenRoot.getCanonicalFile();
            File fromCanon = fromFile.getCanonicalFile();
            if (!fromCanon.toPath().startsWith(orCanon.toPath())) {
                return new ImportFileResult(0, warnings, "Source path must be inside the Oraxen plugin folder.");
            }
            if (!fromCanon.isFile()) {
                return new ImportFileResult(0, warnings, "Source file does not exist: " + fromNorm);
            }
            fromFile = fromCanon;
        } catch (IOException e) {
            return new ImportFileResult(0, warnings, "Invalid source path: " + e.getMessage());
        }
        int sep = toNorm.indexOf('/');
        String rootTok = sep < 0 ? toNorm : toNorm.substring(0, sep);
        String remainder = sep < 0 ? "" : toNorm.substring(sep + 1);
        String canonRoot = canonicalVortexRoot(rootTok);
        if (canonRoot == null) {
            return new ImportFileResult(0, warnings, "Destination must start with Items, Armors, Blocks, Furniture, Glyphs, or Sounds.");
        }
        if (remainder.isEmpty()) {
            return new ImportFileResult(0, warnings, "Destination must include a file path (e.g. Items/ui/file.yml).");
        }
        File dataRoot = plugin.getDataFolder();
        File toFile = new File(dataRoot, canonRoot + "/" + remainder);
        try {
            File dataCanon = dataRoot.getCanonicalFile();
            File toCanon = toFile.getCanonicalFile();
            // Containment is checked against the data folder as a whole, after .. and links are
            // resolved.
            if (!toCanon.toPath().startsWith(dataCanon.toPath())) {
                return new ImportFileResult(0, warnings, "Invalid destination path.");
            }
            toFile = toCanon;
        } catch (IOException e) {
            return new ImportFileResult(0, warnings, "Invalid destination path: " + e.getMessage());
        }

        // Missing-only is always off here and the target file is always given, so every qualifying
        // entry is merged into the destination, replacing same-named ids. The count is returned
        // even on failure, covering the entries converted before the save failed.
        AtomicInteger count = new AtomicInteger(0);
        // The destination root chooses the converter, so converting an item file into Blocks keeps
        // only its noteblock entries.
        boolean ok = switch (canonRoot) {
            case "Glyphs" -> importGlyphFile(fromFile, warnings, count, false, toFile);
            case "Blocks" -> importBlockFile(fromFile, warnings, count, false, toFile);
            case "Armors" -> importArmorFile(fromFile, warnings, count, false, toFile);
            case "Items" -> importItemFile(fromFile, warnings, count, false, toFile);
            case "Furniture" -> importFurnitureFile(fromFile, warnings, count, false, toFile);
            case "Sounds" -> importSoundFile(fromFile, warnings, count, false, toFile);
            default -> false;
        };
        if (!ok) {
            return new ImportFileResult(count.get(), warnings, "Import or save failed; check warnings and server log.");
        }
        return new ImportFileResult(count.get(), warnings, null);
    }

    /**
     * Turns backslashes into slashes, trims, and drops all leading slashes, so \items\a.yml
     * becomes items/a.yml; null becomes the empty string, which the caller rejects.
     */
    public static String normalizeRelativePath(String s) {
        if (s == null) return "";
        String t = s.replace('\\', '/').trim();
        while (t.startsWith("/")) {
            t = t.substring(1);
        }
        return t;
    }

    /** Returns a {@link #VORTEX_YAML_ROOTS} entry matching {@code token} case-insensitively, or null if invalid. */
    public static String canonicalVortexRoot(String token) {
        // items and ITEMS both return Items, and null or empty input returns null.
        if (token == null || token.isEmpty()) return null;
        for (String r : VORTEX_YAML_ROOTS) {
            if (r.equalsIgnoreCase(token)) return r;
        }
        return null;
    }

    /**
     * Normalizes a texture/model identifier for saving to YAML.
     * Ensures namespace is present (defaulting to vortexpacks) and strips redundant folders.
     */
    private String normalizeTextureIdentifier(String identifier) {
        // Every textures/ segment is removed, not only a leading one, along with a trailing .png
        // of any case, and the result always carries a namespace. mypack:textures/item/gem.png
        // becomes mypack:item/gem, and block\ruby becomes vortexpacks:block/ruby.
        if (identifier == null) return null;
        
        String namespace = "vortexpacks";
        String path = identifier.replace("\\", "/");
        
        if (path.contains(":")) {
            String[] parts = path.split(":", 2);
            namespace = parts[0];
            path = parts[1];
        }
        
        // Remove common folder prefixes
        if (path.startsWith("textures/")) path = path.substring(9);
        if (path.contains("textures/")) path = path.replace("textures/", "");
        
        // Remove a .png extension
        if (path.toLowerCase().endsWith(".png")) {
            path = path.substring(0, path.length() - 4);
        }
        
        return namespace + ":" + path;
    }
}
