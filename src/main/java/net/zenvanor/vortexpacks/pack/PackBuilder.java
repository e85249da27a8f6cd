/*
 * Generates JSON, PNG and shader files under one version's output folder from the item, block,
 * furniture, armour, glyph and sound configurations. Each layout is chosen by the pack format
 * passed in, except generateBlockModelsAndStates, which reads pack_format back from pack.mcmeta,
 * so generatePackMeta has to run before it. Below format 42, generateArmorTextures and
 * generateShaders work as a pair: the sheets carry marker pixels that the generated vertex shader
 * reads. Generated models and assets go through writeJsonIfAbsent. Merged files are read, extended
 * and rewritten. Apart from the injected VersionManager queried by generateShaders, no instance
 * state is kept.
 */
package net.zenvanor.vortexpacks.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vortexpacks.api.armor.AnimationData;
import net.zenvanor.vortexpacks.api.block.NoteblockState;
import net.zenvanor.vortexpacks.api.item.ItemPackData;
import net.zenvanor.vortexpacks.armor.ArmorColorCalculator;
import net.zenvanor.vortexpacks.config.ArmorConfig;
import net.zenvanor.vortexpacks.config.BlockPackDataImpl;
import net.zenvanor.vortexpacks.config.BlocksConfig;
import net.zenvanor.vortexpacks.config.FurnitureConfig;
import net.zenvanor.vortexpacks.config.FurnitureImpl;
import net.zenvanor.vortexpacks.config.GlyphsConfig;
import net.zenvanor.vortexpacks.config.ItemsConfig;
import net.zenvanor.vortexpacks.config.PackArmorImpl;
import net.zenvanor.vortexpacks.config.PackBlockImpl;
import net.zenvanor.vortexpacks.config.PackGlyphImpl;
import net.zenvanor.vortexpacks.config.PackItemImpl;
import net.zenvanor.vortexpacks.config.PackSoundImpl;
import net.zenvanor.vortexpacks.config.SoundsConfig;
import net.zenvanor.vortexpacks.item.ItemModelKeyResolver;
import net.zenvanor.vortexpacks.util.ArmorTexturePrefixUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Writes the generated part of one version's pack into its merged output folder; stateless, as versions run
 * in parallel. Files the layers already hold are kept; legacy overrides, font, sounds.json and pack.mcmeta are merged,
 * and below format 42 the leather armour layers become the first slot of a sheet drawn by a generated armour shader.
 */
@Component
public class PackBuilder {

    /**
     * Every warning goes to this logger, and each message carries a [VortexPacks] prefix.
     */
    private static final Logger LOG = Logger.getLogger("VortexPacks");
    /**
     * HTML escaping is off, so characters such as '=' in variant keys (instrument=harp,...) are
     * written as they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Namespace for ids, textures and sounds written without one: a block id ruby becomes
     * vortexpacks:ruby.
     */
    private static final String DEFAULT_NS = "vortexpacks";
    // First pack formats with: item definitions (1.21.4), equipment assets and item_model (1.21.2),
    // min_format/max_format (1.21.9), note block head instruments (1.20), the font space provider (1.19).
    private static final int FORMAT_ITEM_DEFINITIONS = 46;
    private static final int FORMAT_EQUIPMENT = 42;
    private static final int FORMAT_MIN_MAX = 65;
    private static final int FORMAT_HEAD_INSTRUMENTS = 15;
    private static final int FORMAT_FONT_SPACE = 9;
    /** Pixel (0,0) of a leather layer sheet: this red and green mark it, its blue counts the set slots. */
    private static final int SHEET_MARK = 0xFF565000;
    /** Vanilla leather default tint, as ModelJsonDyeTintInjector uses. */
    private static final int LEATHER_DYE_DEFAULT = 0xFFA06540;

    /**
     * Every non-head note block instrument value, in the order note_block.json lists them.
     * blockStateInstrument also rejects any value found neither here nor in HEAD_INSTRUMENTS.
     */
    private static final String[] INSTRUMENTS = {"harp", "basedrum", "snare", "hat", "bass", "flute", "bell",
            "guitar", "chime", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling"};
    /**
     * Added to the generated states only when pack.mcmeta already says format 15 or higher.
     */
    private static final String[] HEAD_INSTRUMENTS = {"zombie", "skeleton", "creeper", "dragon", "wither_skeleton",
            "piglin", "custom_head"};

    /**
     * An equipment namespace and path must match these before any file is written under them; a
     * path may contain '/', a namespace may not.
     */
    private static final Pattern VALID_NS = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_PATH = Pattern.compile("[a-z0-9/._-]+");

    @Inject
    private VersionManager versionManager;

    /** Sets the format fields of {@code pack.mcmeta}, keeping what the layers wrote. */
    public void generatePackMeta(File versionOutputDir, int packFormat) throws IOException {
        // A missing or unreadable file starts from an empty object. Other keys in the root and in
        // pack, such as a description from the layers, are kept.
        File file = new File(versionOutputDir, "pack.mcmeta");
        JsonObject root = readJsonObject(file);
        if (root == null) {
            root = new JsonObject();
        }
        JsonObject pack = root.has("pack") && root.get("pack").isJsonObject() ? root.getAsJsonObject("pack") : new JsonObject();
        if (!pack.has("description")) {
            pack.addProperty("description", "VortexPacks resource pack");
        }
        // supported_formats is dropped, so the single format written below is the only one
        // declared.
        pack.remove("supported_formats");
        pack.addProperty("pack_format", packFormat);
        // Example: format 65 writes pack_format, min_format and max_format, all 65. Format 34
        // writes only pack_format 34 and removes any leftover min/max keys.
        if (packFormat >= FORMAT_MIN_MAX) {
            pack.addProperty("min_format", packFormat);
            pack.addProperty("max_format", packFormat);
        } else {
            pack.remove("min_format");
            pack.remove("max_format");
        }
        // Re-adding is needed when pack was newly created above; for an existing object it just
        // puts it back in place.
        root.add("pack", pack);
        writeJson(file, root);
    }

    /**
     * Item models of items, block items, furniture and armour sets ({@code Pack.Model} or one generated from the
     * textures): item definitions from format 46, else custom_model_data overrides (and from 42 a model at the key).
     */
    public void generateItemModels(ItemsConfig itemsConfig, BlocksConfig blocksConfig, ArmorConfig armorConfig,
                                   FurnitureConfig furnitureConfig, File versionOutputDir, int packFormat) throws IOException {
        // material (lower case) -> custom model data -> model
        Map<String, TreeMap<Integer, String>> overrides = new TreeMap<>();

        // Items are read in their configured order; blocks, furniture and armour go through
        // sortedValues. Because emitItem keeps the first model for a material and custom model
        // data value, earlier sources win any clash in legacy overrides.
        if (itemsConfig != null && itemsConfig.getItems() != null) {
            for (PackItemImpl item : itemsConfig.getItems()) {
                ItemPackData pack = item.getPack();
                if (pack == null) {
                    continue;
                }
                NamespacedKey key;
                try {
                    // An item whose key cannot be resolved is skipped with a warning instead of
                    // aborting the whole pack.
                    key = ItemModelKeyResolver.resolveItemModelKey(item);
                } catch (IllegalArgumentException e) {
                    LOG.warning("[VortexPacks] No item model for '" + item.getId() + "': " + e.getMessage());
                    continue;
                }
                String ns = ItemModelKeyResolver.resolveNamespace(item);
                Integer cmd = PackItemImpl.resolveCustomModelData(item);
                String model;
                // Precedence: an explicit Pack.Model qualified against the item's namespace, then
                // a model generated from the textures, then the vanilla model of the material.
                if (notBlank(pack.getModel())) {
                    model = qualifyModel(versionOutputDir, pack.getModel(), ns);
                } else if (hasAny(pack.getTextures())) {
                    model = writeGeneratedItemModel(versionOutputDir, key, pack.getParentModel(), pack.getTextures(), ns);
                } else {
                    // Nothing to draw: show the vanilla item, and add no legacy override.
                    model = vanillaItemModel(item.getMaterial());
                    cmd = null;
                }
                emitItem(versionOutputDir, packFormat, key, model, pack.getDyeTintTextureRefs(), item.getMaterial(), cmd, overrides);
            }
        }

        if (blocksConfig != null && blocksConfig.getBlocks() != null) {
            for (PackBlockImpl block : sortedValues(blocksConfig.getBlocks())) {
                if (block.getPack() == null) {
                    continue;
                }
                // generateBlockModelsAndStates uses the same key and ensureBlockModel call, so one
                // block model file serves both the block item and the note block state.
                NamespacedKey key = blockItemModelKey(block);
                String model = key != null ? ensureBlockModel(versionOutputDir, block, key) : null;
                if (model == null) {
                    continue;
                }
                // A block item without its own material falls back to NOTE_BLOCK, so its legacy
                // override goes into the minecraft note_block item model.
                String material = block.getBlockItemMaterialName() != null ? block.getBlockItemMaterialName() : "NOTE_BLOCK";
                emitItem(versionOutputDir, packFormat, key, model, block.getPack().getDyeTintTextureRefs(), material,
                        block.resolveCustomModelData(), overrides);
            }
        }

        if (furnitureConfig != null && furnitureConfig.getFurniture() != null) {
            for (FurnitureImpl furniture : sortedValues(furnitureConfig.getFurniture())) {
                BlockPackDataImpl pack = furniture.getPack();
                // Furniture without Pack, or without a resolvable key, is skipped.
                NamespacedKey key = pack != null ? ItemModelKeyResolver.resolveFurnitureItemModelKey(furniture) : null;
                if (key == null) {
                    continue;
                }
                String model;
                // Precedence: Pack.Model, then a single-layer generated model from Pack.Texture;
                // with neither, no item is emitted.
                if (notBlank(pack.getModel())) {
                    model = qualifyModel(versionOutputDir, pack.getModel(), key.getNamespace());
                } else if (notBlank(pack.getTexture())) {
                    model = writeGeneratedItemModel(versionOutputDir, key, null, List.of(pack.getTexture()), key.getNamespace());
                } else {
                    continue;
                }
                // A positive Pack custom model data value wins; otherwise the value on the
                // furniture's own item stack is used. A null value adds no legacy override.
                Integer cmd = pack.getCustomModelData() > 0 ? Integer.valueOf(pack.getCustomModelData()) : customModelDataOf(furniture.getItem());
                emitItem(versionOutputDir, packFormat, key, model, pack.getDyeTintTextureRefs(), furniture.getMaterial(), cmd, overrides);
            }
        }

        // Armour sets carry no custom model data, so they only matter from 1.21.2 on, where
        // ArmorManagerImpl puts the item_model <armorId> (or vortexpacks:<armorId>) on every piece.
        if (packFormat >= FORMAT_EQUIPMENT && armorConfig != null && armorConfig.getArmors() != null) {
            for (PackArmorImpl armor : sortedValues(armorConfig.getArmors())) {
                // An id such as ruby_set becomes vortexpacks:ruby_set. fromString returns null for
                // an invalid id, which skips the set.
                NamespacedKey key = armor.getId() != null ? NamespacedKey.fromString(
                        armor.getId().contains(":") ? armor.getId() : DEFAULT_NS + ":" + armor.getId()) : null;
                if (key == null) {
                    continue;
                }
                String texture = armor.getTexture() != null ? qualifyTexture(armor.getTexture(), key.getNamespace()) : null;
                String model;
                // The armour texture is used only when its PNG already exists in the output;
                // otherwise the model falls back to a vanilla chestplate instead of pointing at a
                // missing file.
                if (texture != null && textureFile(versionOutputDir, texture).isFile()) {
                    model = writeGeneratedItemModel(versionOutputDir, key, null, List.of(texture), key.getNamespace());
                } else if (armor.getBaseItem() != null) {
                    // No inventory art: the pieces share one key, so show the set's chestplate.
                    String type = armor.getBaseItem().trim().split("_")[0].toLowerCase(Locale.ROOT);
                    model = "minecraft:item/" + type + "_chestplate";
                } else {
                    continue;
                }
                // Null material and custom model data mean no legacy override; null tint refs
                // leave the model without a dye tint.
                emitItem(versionOutputDir, packFormat, key, model, null, null, null, overrides);
            }
        }

        // The collected overrides are written only below format 46. From 46 on, emitItem returns
        // before recording any, so the map stays empty there.
        if (packFormat < FORMAT_ITEM_DEFINITIONS) {
            writeLegacyOverrides(versionOutputDir, overrides);
        }
    }

    /**
     * Writes what one item needs at the given format. From 46 that is an item definition; from 42
     * to 45, a wrapper model at the key plus a legacy override; below 42, only the legacy
     * override.
     */
    private void emitItem(File dir, int packFormat, NamespacedKey key, String model, List<String> dyeTintRefs,
                          String material, Integer customModelData, Map<String, TreeMap<Integer, String>> overrides)
            throws IOException {
        // Null when the output does not hold the model, as with most vanilla models; only a file
        // found here may be edited by the dye tint injector.
        File modelFile = modelFile(dir, model);
        if (dyeTintRefs != null && modelFile != null) {
            // Each call is a no-op on the other side of format 46.
            ModelJsonDyeTintInjector.ensureDyeTintOnModelJson(modelFile, packFormat, dyeTintRefs);
            ModelJsonDyeTintInjector.stripRootTintsForLegacyPack(modelFile, packFormat);
        }
        // From format 46 the item definition is the whole result. It is written only if absent,
        // and the method returns before any override is recorded.
        if (packFormat >= FORMAT_ITEM_DEFINITIONS) {
            JsonObject node = new JsonObject();
            node.addProperty("type", "minecraft:model");
            node.addProperty("model", model);
            // Dyeable items get a dye tint source whose default is the leather colour constant; it
            // is used when the stack carries no dye.
            if (dyeTintRefs != null) {
                JsonObject dye = new JsonObject();
                dye.addProperty("type", "minecraft:dye");
                dye.addProperty("default", LEATHER_DYE_DEFAULT);
                JsonArray tints = new JsonArray();
                tints.add(dye);
                node.add("tints", tints);
            }
            JsonObject definition = new JsonObject();
            definition.add("model", node);
            writeJsonIfAbsent(new File(dir, "assets/" + key.getNamespace() + "/items/" + key.getKey() + ".json"), definition);
            return;
        }
        // From format 42 items reach their art through the item_model key. When the model lives
        // elsewhere, a model at <ns>:item/<key> is written whose only content is that model as
        // parent; when the model already is that path, nothing is written.
        if (packFormat >= FORMAT_EQUIPMENT) {
            String keyModel = key.getNamespace() + ":item/" + key.getKey();
            if (!keyModel.equals(model)) {
                JsonObject wrapper = new JsonObject();
                wrapper.addProperty("parent", model);
                writeJsonIfAbsent(new File(dir, "assets/" + key.getNamespace() + "/models/item/" + key.getKey() + ".json"), wrapper);
            }
        }
        // Recorded under the lower-cased, trimmed material. putIfAbsent keeps the first model seen
        // for a given material and value, and zero, negative or null values record nothing.
        if (customModelData != null && customModelData > 0 && material != null && !material.isBlank()) {
            overrides.computeIfAbsent(material.trim().toLowerCase(Locale.ROOT), m -> new TreeMap<>())
                    .putIfAbsent(customModelData, model);
        }
    }

    /** {@code <ns>:item/<path>} for the key, written from the textures unless the layers hold it. */
    private String writeGeneratedItemModel(File dir, NamespacedKey key, String parent, List<String> textures,
                                           String textureNs) throws IOException {
        String parentModel = notBlank(parent) ? parent.trim() : "minecraft:item/generated";
        // A cube_all parent takes its first texture under all instead of layer0; later textures
        // still count on from layer1.
        boolean cubeAll = parentModel.endsWith("cube_all");
        JsonObject tex = new JsonObject();
        int layer = 0;
        // Example: textures a, blank, b with the default parent give layer0 a and layer1 b. A
        // blank or null entry is skipped without using up a layer number.
        for (String raw : textures) {
            String t = qualifyTexture(raw, textureNs);
            if (t == null) {
                continue;
            }
            tex.addProperty(cubeAll && layer == 0 ? "all" : "layer" + layer, t);
            layer++;
        }
        JsonObject model = new JsonObject();
        model.addProperty("parent", parentModel);
        model.add("textures", tex);
        // The file is written only if absent, but the key path is returned either way, so a model
        // supplied by the layers is referenced unchanged.
        writeJsonIfAbsent(new File(dir, "assets/" + key.getNamespace() + "/models/item/" + key.getKey() + ".json"), model);
        return key.getNamespace() + ":item/" + key.getKey();
    }

    /**
     * One file per material under minecraft's item models. The new overrides are merged with any
     * already there and sorted by custom_model_data.
     */
    private void writeLegacyOverrides(File dir, Map<String, TreeMap<Integer, String>> overrides) throws IOException {
        for (Map.Entry<String, TreeMap<Integer, String>> e : overrides.entrySet()) {
            String material = e.getKey();
            File file = new File(dir, "assets/minecraft/models/item/" + material + ".json");
            JsonObject root = readJsonObject(file);
            if (root == null) {
                // Missing or unreadable files start from vanillaItemModelJson's guess, so the item
                // keeps a vanilla look when it has no custom model data.
                root = vanillaItemModelJson(material);
            }
            List<JsonObject> entries = new ArrayList<>();
            // Existing object entries are kept; any non-object element in the array is dropped.
            if (root.has("overrides") && root.get("overrides").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("overrides")) {
                    if (el.isJsonObject()) {
                        entries.add(el.getAsJsonObject());
                    }
                }
            }
            // The inner TreeMap already yields ascending values. The sort below still matters for
            // entries that came from the existing file.
            for (Map.Entry<Integer, String> o : e.getValue().entrySet()) {
                JsonObject predicate = new JsonObject();
                predicate.addProperty("custom_model_data", o.getKey());
                JsonObject entry = new JsonObject();
                entry.add("predicate", predicate);
                entry.addProperty("model", o.getValue());
                entries.add(entry);
            }
            // The client uses the last matching override, so ascending custom_model_data makes the
            // exact value win. The sort is stable: other predicates (bow pulling...) keep their order.
            entries.sort(Comparator.comparingDouble(PackBuilder::overrideCustomModelData));
            JsonArray array = new JsonArray();
            entries.forEach(array::add);
            root.add("overrides", array);
            writeJson(file, root);
        }
    }

    /**
     * Sort key of one override: its numeric custom_model_data, or 0 when it is absent or not a
     * number, which keeps such entries ahead of every positive value.
     */
    private static double overrideCustomModelData(JsonObject override) {
        if (override.has("predicate") && override.get("predicate").isJsonObject()) {
            JsonElement v = override.getAsJsonObject("predicate").get("custom_model_data");
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                return v.getAsDouble();
            }
        }
        return 0;
    }

    /** Best guess at the vanilla model a legacy override file replaces. */
    private static JsonObject vanillaItemModelJson(String material) {
        JsonObject root = new JsonObject();
        String m = material.toLowerCase(Locale.ROOT);
        // Block-like names reuse the block model: oak_planks gives parent
        // minecraft:block/oak_planks, with no textures.
        if (m.equals("note_block") || m.endsWith("_block") || m.endsWith("_planks") || m.endsWith("_log")
                || m.endsWith("_wool") || m.endsWith("_ore") || m.endsWith("_bricks")) {
            root.addProperty("parent", "minecraft:block/" + m);
            return root;
        }
        // Tools, sticks, rods and bones get the handheld parent and fishing_rod its own;
        // everything else is a flat generated item textured minecraft:item/<name>.
        boolean handheld = m.endsWith("_sword") || m.endsWith("_pickaxe") || m.endsWith("_axe") || m.endsWith("_shovel")
                || m.endsWith("_hoe") || m.equals("stick") || m.equals("blaze_rod") || m.equals("bone");
        root.addProperty("parent", m.equals("fishing_rod") ? "minecraft:item/handheld_rod"
                : handheld ? "minecraft:item/handheld" : "minecraft:item/generated");
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", "minecraft:item/" + m);
        // Leather armour and horse armour also get their overlay as layer1: leather_boots gets
        // minecraft:item/leather_boots_overlay.
        if (m.startsWith("leather_") && (m.endsWith("_helmet") || m.endsWith("_chestplate") || m.endsWith("_leggings")
                || m.endsWith("_boots") || m.endsWith("horse_armor"))) {
            textures.addProperty("layer1", "minecraft:item/" + m + "_overlay");
        }
        root.add("textures", textures);
        return root;
    }

    /**
     * Example: DIAMOND gives minecraft:item/diamond; a null material gives minecraft:item/paper.
     */
    private static String vanillaItemModel(String material) {
        return "minecraft:item/" + (material != null ? material.trim().toLowerCase(Locale.ROOT) : "paper");
    }

    /** {@code note_block.json} listing every state: configured ones at their model, the rest vanilla. */
    public void generateBlockModelsAndStates(BlocksConfig blocksConfig, File versionOutputDir) throws IOException {
        if (blocksConfig == null || blocksConfig.getBlocks() == null) {
            return;
        }
        Map<String, String> custom = new TreeMap<>();
        for (PackBlockImpl block : sortedValues(blocksConfig.getBlocks())) {
            // A block needs a Pack that yields a model and a note block state; lacking either, it
            // is skipped silently.
            NoteblockState state = block.getNoteblockState();
            NamespacedKey key = block.getPack() != null ? blockItemModelKey(block) : null;
            String model = key != null ? ensureBlockModel(versionOutputDir, block, key) : null;
            if (model == null || state == null) {
                continue;
            }
            String instrument = blockStateInstrument(state.getInstrument());
            // A note outside 0..24, or an instrument in neither list, is warned about and skipped,
            // since no generated variant key could match it.
            if (instrument == null || state.getNote() < 0 || state.getNote() > 24) {
                LOG.warning("[VortexPacks] Block '" + block.getId() + "' has an invalid note block state: "
                        + state.getInstrument() + " note " + state.getNote());
                continue;
            }
            String variant = variantKey(instrument, state.getNote(), state.isPowered());
            // Blocks are visited sorted by id, and the first to claim a state keeps it. A later
            // claim with a different model only logs a warning; one with the same model is silent.
            String previous = custom.putIfAbsent(variant, model);
            if (previous != null && !previous.equals(model)) {
                LOG.warning("[VortexPacks] Block '" + block.getId() + "' uses note block state " + variant
                        + ", already taken by " + previous);
            }
        }
        // With no custom state, nothing is written, and the note block keeps its vanilla states.
        if (custom.isEmpty()) {
            return;
        }
        List<String> instruments = new ArrayList<>(List.of(INSTRUMENTS));
        // Reads pack_format back from the output's pack.mcmeta, which gives 0 when it is missing.
        // generatePackMeta must therefore run first, or the head instruments are left out.
        if (readPackFormat(versionOutputDir) >= FORMAT_HEAD_INSTRUMENTS) {
            instruments.addAll(List.of(HEAD_INSTRUMENTS));
        }
        // Every state is spelt out: overlapping partial variants are not reliable across versions.
        JsonObject variants = new JsonObject();
        // 16 instruments × 25 notes × 2 powered values give 800 variants, or 1150 with the 7 head
        // instruments.
        for (String instrument : instruments) {
            for (int note = 0; note <= 24; note++) {
                for (boolean powered : new boolean[] {false, true}) {
                    String variant = variantKey(instrument, note, powered);
                    JsonObject v = new JsonObject();
                    // Unclaimed states keep the vanilla note block model.
                    v.addProperty("model", custom.getOrDefault(variant, "minecraft:block/note_block"));
                    variants.add(variant, v);
                }
            }
        }
        JsonObject root = new JsonObject();
        root.add("variants", variants);
        // The whole file is replaced, not merged, so any note_block.json from the layers is
        // overwritten.
        writeJson(new File(versionOutputDir, "assets/minecraft/blockstates/note_block.json"), root);
    }

    /**
     * Configured states and the full list are built by this one method, so their strings match
     * exactly, e.g. instrument=bell,note=12,powered=false.
     */
    private static String variantKey(String instrument, int note, boolean powered) {
        return "instrument=" + instrument + ",note=" + note + ",powered=" + powered;
    }

    /** Bukkit {@code Instrument} name (or a block state value) to the block state value. */
    private static String blockStateInstrument(String name) {
        // A null instrument counts as PIANO, which maps to harp.
        String n = name == null ? "PIANO" : name.trim().toUpperCase(Locale.ROOT);
        String value = switch (n) {
            case "PIANO" -> "harp";
            case "BASS_DRUM" -> "basedrum";
            case "SNARE_DRUM" -> "snare";
            case "STICKS" -> "hat";
            case "BASS_GUITAR" -> "bass";
            // Names that already match a value pass through lower-cased: BELL gives bell,
            // IRON_XYLOPHONE gives iron_xylophone.
            default -> n.toLowerCase(Locale.ROOT);
        };
        // Anything outside both lists gives null, which the caller reports as an invalid state.
        return List.of(INSTRUMENTS).contains(value) || List.of(HEAD_INSTRUMENTS).contains(value) ? value : null;
    }

    /** Block item_model key, as the packet rewriter builds it: the id, or {@code vortexpacks:<id>}. */
    private static NamespacedKey blockItemModelKey(PackBlockImpl block) {
        String id = block.getId();
        if (id == null || id.isBlank()) {
            return null;
        }
        // Null for a blank id or for one that fromString rejects.
        return NamespacedKey.fromString(id.contains(":") ? id : DEFAULT_NS + ":" + id);
    }

    /** {@code Pack.Model}, else a {@code cube_all} model from {@code Pack.Texture}; null with neither. */
    private String ensureBlockModel(File dir, PackBlockImpl block, NamespacedKey key) throws IOException {
        // Only a BlockPackDataImpl provides Model and Texture here; any other Pack type gives
        // null.
        BlockPackDataImpl pack = block.getPack() instanceof BlockPackDataImpl p ? p : null;
        if (pack == null) {
            return null;
        }
        if (notBlank(pack.getModel())) {
            return qualifyModel(dir, pack.getModel(), key.getNamespace());
        }
        // The texture falls back to the vortexpacks namespace, not the key's namespace. The
        // cube_all model built from it goes under models/block/<key>, written only if absent.
        String texture = qualifyTexture(pack.getTexture(), DEFAULT_NS);
        if (texture == null) {
            return null;
        }
        JsonObject textures = new JsonObject();
        textures.addProperty("all", texture);
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/cube_all");
        model.add("textures", textures);
        writeJsonIfAbsent(new File(dir, "assets/" + key.getNamespace() + "/models/block/" + key.getKey() + ".json"), model);
        return key.getNamespace() + ":block/" + key.getKey();
    }

    /**
     * One bitmap provider per glyph in the default font, and the blank {@code vortexpacks:shift/null} the atlases list.
     * From pack format 9 the glyphs on that blank texture go into one space provider, advancing by their Height.
     */
    public void generateGlyphs(GlyphsConfig glyphsConfig, File versionOutputDir, int packFormat) throws IOException {
        // The blank 1x1 transparent texture is written on every call, even with no glyphs, because
        // the atlases list it; an existing file is kept.
        File nullTexture = new File(versionOutputDir, "assets/vortexpacks/textures/shift/null.png");
        if (!nullTexture.isFile()) {
            Files.createDirectories(nullTexture.getParentFile().toPath());
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", nullTexture);
        }
        if (glyphsConfig == null || glyphsConfig.getGlyphs() == null || glyphsConfig.getGlyphs().isEmpty()) {
            return;
        }
        JsonArray added = new JsonArray();
        JsonObject advances = new JsonObject();
        // Glyphs are visited in id order. A glyph without a character or texture is skipped.
        for (PackGlyphImpl glyph : sortedValues(glyphsConfig.getGlyphs())) {
            String character = glyph.getCharacter();
            String texture = qualifyTexture(glyph.getTexture(), DEFAULT_NS);
            if (character == null || character.isBlank() || texture == null) {
                continue;
            }
            // From format 9, a glyph on the blank texture only moves the cursor: a glyph with
            // Height 4 advances 4 in one shared space provider instead of getting a bitmap.
            if (packFormat >= FORMAT_FONT_SPACE && texture.equals("vortexpacks:shift/null")) {
                advances.addProperty(character, glyph.getHeight());
                continue;
            }
            if (glyph.getAscent() > glyph.getHeight()) {
                // The client rejects such a provider (and with it the whole font).
                LOG.warning("[VortexPacks] Glyph '" + glyph.getId() + "' skipped: Ascent " + glyph.getAscent()
                        + " is higher than Height " + glyph.getHeight());
                continue;
            }
            // Each glyph gets its own bitmap provider listing its single character, so no two
            // glyphs share a texture grid.
            JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap");
            provider.addProperty("file", texture + ".png");
            provider.addProperty("ascent", glyph.getAscent());
            provider.addProperty("height", glyph.getHeight());
            JsonArray chars = new JsonArray();
            chars.add(character);
            provider.add("chars", chars);
            added.add(provider);
        }
        if (!advances.isEmpty()) {
            JsonObject space = new JsonObject();
            space.addProperty("type", "space");
            space.add("advances", advances);
            added.add(space);
        }
        // With nothing to add, default.json is left as it is.
        if (added.isEmpty()) {
            return;
        }
        File font = new File(versionOutputDir, "assets/minecraft/font/default.json");
        JsonObject root = readJsonObject(font);
        if (root == null) {
            root = new JsonObject();
        }
        JsonArray providers = root.has("providers") && root.get("providers").isJsonArray()
                ? root.getAsJsonArray("providers") : new JsonArray();
        // New providers go after those already in the font.
        providers.addAll(added);
        root.add("providers", providers);
        writeJson(font, root);
    }

    /** {@code assets/<ns>/sounds.json} per namespace of the sound ids (bare: vortexpacks). */
    public void generateSounds(SoundsConfig soundsConfig, File versionOutputDir) throws IOException {
        if (soundsConfig == null || soundsConfig.getSounds() == null) {
            return;
        }
        Map<String, Map<String, JsonObject>> byNamespace = new TreeMap<>();
        for (PackSoundImpl sound : sortedValues(soundsConfig.getSounds())) {
            if (sound.getId() == null || sound.getId().isBlank() || sound.getSounds() == null) {
                continue;
            }
            String id = sound.getId().trim();
            int colon = id.indexOf(':');
            // ruby:break gives namespace ruby and event break. :break and break both fall back to
            // vortexpacks with event break.
            String ns = colon >= 1 ? id.substring(0, colon) : DEFAULT_NS;
            String event = colon >= 0 ? id.substring(colon + 1) : id;
            JsonArray entries = new JsonArray();
            for (String raw : sound.getSounds()) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("name", qualifySoundName(raw, ns));
                // Only values that differ from the defaults (volume, pitch and weight 1,
                // attenuation 16, flags off) are written, which keeps the entries short.
                if (sound.getVolume() != 1.0) entry.addProperty("volume", sound.getVolume());
                if (sound.getPitch() != 1.0) entry.addProperty("pitch", sound.getPitch());
                if (sound.getWeight() != 1) entry.addProperty("weight", sound.getWeight());
                if (sound.isStream()) entry.addProperty("stream", true);
                if (sound.isPreload()) entry.addProperty("preload", true);
                if (sound.getAttenuationDistance() != 16.0) {
                    // Rounded to a whole number: 24.6 becomes 25.
                    entry.addProperty("attenuation_distance", (int) Math.round(sound.getAttenuationDistance()));
                }
                entries.add(entry);
            }
            // A sound whose file list is entirely blank adds no event.
            if (entries.isEmpty()) {
                continue;
            }
            JsonObject eventJson = new JsonObject();
            eventJson.add("sounds", entries);
            if (notBlank(sound.getSubtitle())) {
                eventJson.addProperty("subtitle", sound.getSubtitle());
            }
            // Within one namespace, a later sound with the same event name replaces the earlier
            // one; sounds are visited in key order.
            byNamespace.computeIfAbsent(ns, n -> new TreeMap<>()).put(event, eventJson);
        }
        for (Map.Entry<String, Map<String, JsonObject>> e : byNamespace.entrySet()) {
            File file = new File(versionOutputDir, "assets/" + e.getKey() + "/sounds.json");
            JsonObject root = readJsonObject(file);
            if (root == null) {
                root = new JsonObject();
            }
            for (Map.Entry<String, JsonObject> event : e.getValue().entrySet()) {
                // Events here replace same-named events already in the file; other events written
                // by the layers stay.
                root.add(event.getKey(), event.getValue());
            }
            writeJson(file, root);
        }
    }

    /**
     * Example: sounds/music/theme.ogg with namespace ruby gives ruby:music/theme. A namespace
     * written in the name itself, as in other:x, is kept.
     */
    private static String qualifySoundName(String raw, String ns) {
        String s = raw.trim().replace('\\', '/');
        if (s.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            s = s.substring(0, s.length() - 4);
        }
        int colon = s.indexOf(':');
        String n = colon >= 1 ? s.substring(0, colon) : ns;
        String path = colon >= 0 ? s.substring(colon + 1) : s;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("sounds/")) {
            path = path.substring("sounds/".length());
        }
        return n + ":" + path;
    }

    /**
     * Below format 42, the core shader drawing the leather sheets of {@link #generateArmorTextures}: a piece whose
     * dye is the colour of a set's slot draws that slot (frames stepped by GameTime, blended with Interpolation,
     * the emissive rows unlit), anything else draws slot 0, or a texture without the sheet mark, as vanilla.
     * From 1.20.5 the client's shaders have no IViewRotMat and their JSON no attribute list.
     */
    public void generateShaders(String version, File versionOutputDir) throws IOException {
        // From format 42, equipment assets replace the leather sheets, so no shader is written.
        if (versionManager.getPackFormat(version) >= FORMAT_EQUIPMENT) {
            return;
        }
        // Before 1.20.5 the shader JSON must list its attributes and the IViewRotMat uniform, and
        // fog distance is computed through that matrix.
        boolean viewRotation = !versionManager.isMinecraftVersionAtLeast(version, "1.20.5");
        File core = new File(versionOutputDir, "assets/minecraft/shaders/core");
        Files.createDirectories(core.toPath());
        // The first %s takes the attribute list line and the second the IViewRotMat uniform entry;
        // both are empty from 1.20.5.
        Files.writeString(new File(core, "rendertype_armor_cutout_no_cull.json").toPath(), ARMOR_SHADER_JSON.formatted(
                viewRotation ? "    \"attributes\": [ \"Position\", \"Color\", \"UV0\", \"UV1\", \"UV2\", \"Normal\" ],\n" : "",
                viewRotation ? "        { \"name\": \"IViewRotMat\", \"type\": \"matrix3x3\", \"count\": 9, \"values\": [ 1, 0, 0, 0, 1, 0, 0, 0, 1 ] },\n" : ""),
                StandardCharsets.UTF_8);
        // The first %s declares IViewRotMat, the second is the fog distance call that matches that
        // client's fog.glsl.
        Files.writeString(new File(core, "rendertype_armor_cutout_no_cull.vsh").toPath(), ARMOR_SHADER_VSH.formatted(
                viewRotation ? "uniform mat3 IViewRotMat;\n" : "",
                viewRotation ? "fog_distance(ModelViewMat, IViewRotMat * Position, FogShape)" : "fog_distance(Position, FogShape)"),
                StandardCharsets.UTF_8);
        // The fragment shader has no version-dependent parts and is written unchanged.
        Files.writeString(new File(core, "rendertype_armor_cutout_no_cull.fsh").toPath(), ARMOR_SHADER_FSH, StandardCharsets.UTF_8);
    }

    /**
     * Declares the blend mode, the shader pair, the two samplers and the uniforms both stages
     * read; GameTime drives the animation.
     */
    private static final String ARMOR_SHADER_JSON = """
            {
                "blend": { "func": "add", "srcrgb": "srcalpha", "dstrgb": "1-srcalpha" },
                "vertex": "rendertype_armor_cutout_no_cull",
                "fragment": "rendertype_armor_cutout_no_cull",
            %s    "samplers": [ { "name": "Sampler0" }, { "name": "Sampler2" } ],
                "uniforms": [
                    { "name": "ModelViewMat", "type": "matrix4x4", "count": 16, "values": [ 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 ] },
                    { "name": "ProjMat", "type": "matrix4x4", "count": 16, "values": [ 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 ] },
            %s        { "name": "ColorModulator", "type": "float", "count": 4, "values": [ 1, 1, 1, 1 ] },
                    { "name": "Light0_Direction", "type": "float", "count": 3, "values": [ 0, 0, 0 ] },
                    { "name": "Light1_Direction", "type": "float", "count": 3, "values": [ 0, 0, 0 ] },
                    { "name": "FogStart", "type": "float", "count": 1, "values": [ 0 ] },
                    { "name": "FogEnd", "type": "float", "count": 1, "values": [ 1 ] },
                    { "name": "FogColor", "type": "float", "count": 4, "values": [ 0, 0, 0, 0 ] },
                    { "name": "FogShape", "type": "int", "count": 1, "values": [ 0 ] },
                    { "name": "GameTime", "type": "float", "count": 1, "values": [ 0 ] }
                ]
            }
            """;

    /** frameOffsets: V offsets of this frame and the next, the blend between them, V offset of the emissive rows. */
    private static final String ARMOR_SHADER_VSH = """
            #version 150

            #moj_import <light.glsl>
            #moj_import <fog.glsl>

            in vec3 Position;
            in vec4 Color;
            in vec2 UV0;
            in ivec2 UV2;
            in vec3 Normal;

            uniform sampler2D Sampler0;
            uniform sampler2D Sampler2;

            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            %suniform int FogShape;
            uniform float GameTime;

            uniform vec3 Light0_Direction;
            uniform vec3 Light1_Direction;

            out float vertexDistance;
            out vec4 vertexColor;
            out vec2 texCoord0;
            flat out vec4 frameOffsets;

            ivec4 topPixel(int x) {
                return ivec4(round(texelFetch(Sampler0, ivec2(x, 0), 0) * 255.0));
            }

            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                vertexDistance = %s;
                texCoord0 = UV0;
                frameOffsets = vec4(0.0);
                vec4 tint = Color;
                ivec4 mark = topPixel(0);
                if (mark.rga == ivec3(86, 80, 255) && mark.b > 0) {
                    ivec2 size = textureSize(Sampler0, 0);
                    int slotWidth = size.x / (mark.b + 1);
                    float rows = float(size.y) / float(slotWidth / 2);
                    ivec3 dye = ivec3(round(Color.rgb * 255.0));
                    int slot = 0;
                    for (int i = 1; i <= mark.b && slot == 0; i++) {
                        if (topPixel(i * slotWidth).rgb == dye) {
                            slot = i;
                        }
                    }
                    texCoord0 = vec2((float(slot) + UV0.x) / float(mark.b + 1), UV0.y / rows);
                    if (slot > 0) {
                        ivec4 info = topPixel(slot * slotWidth + 1);
                        float frames = float(max(info.r, 1));
                        float time = GameTime * 24000.0 / float(max(info.g, 1));
                        float frame = mod(floor(time), frames);
                        frameOffsets = vec4(frame / rows, mod(frame + 1.0, frames) / rows,
                                (info.b & 1) == 1 ? fract(time) : 0.0, (info.b & 2) == 2 ? frames / rows : 0.0);
                        tint = vec4(1.0, 1.0, 1.0, Color.a);
                    }
                }
                vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, tint) * texelFetch(Sampler2, UV2 / 16, 0);
            }
            """;

    /**
     * Samples the current and the next frame rows at frameOffsets.x and .y and mixes them by .z.
     * When .w is set, the emissive rows at that extra offset replace the colour wherever their
     * alpha exceeds 0.1, without vertexColor, so lighting and dye leave them unchanged. Pixels
     * still under 0.1 alpha are discarded.
     */
    private static final String ARMOR_SHADER_FSH = """
            #version 150

            #moj_import <fog.glsl>

            uniform sampler2D Sampler0;

            uniform vec4 ColorModulator;
            uniform float FogStart;
            uniform float FogEnd;
            uniform vec4 FogColor;

            in float vertexDistance;
            in vec4 vertexColor;
            in vec2 texCoord0;
            flat in vec4 frameOffsets;

            out vec4 fragColor;

            vec4 frameColor(float rowOffset) {
                return mix(texture(Sampler0, texCoord0 + vec2(0.0, rowOffset + frameOffsets.x)),
                        texture(Sampler0, texCoord0 + vec2(0.0, rowOffset + frameOffsets.y)), frameOffsets.z);
            }

            void main() {
                vec4 color = frameColor(0.0) * vertexColor * ColorModulator;
                if (frameOffsets.w > 0.0) {
                    vec4 glow = frameColor(frameOffsets.w);
                    if (glow.a > 0.1) {
                        color = glow * ColorModulator;
                    }
                }
                if (color.a < 0.1) {
                    discard;
                }
                fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
            }
            """;

    /**
     * Equipment assets (1.21.2+) for armour sets and items with layer textures, under the ids put into
     * {@code equippable}, and under the Layer 2 name the packet rewriter gives leggings.
     */
    public void generateArmorTextures(ArmorConfig armorConfig, ItemsConfig itemsConfig, File versionOutputDir,
                                      int packFormat) throws IOException {
        // Below format 42 only the leather sheets are built; the layer textures of items are not
        // used.
        if (packFormat < FORMAT_EQUIPMENT) {
            writeLeatherSheets(armorConfig, versionOutputDir);
            return;
        }
        // Equipment assets live in equipment from format 46 and in models/equipment from 42 to 45.
        String folder = packFormat >= FORMAT_ITEM_DEFINITIONS ? "equipment" : "models/equipment";
        if (armorConfig != null && armorConfig.getArmors() != null) {
            for (PackArmorImpl armor : sortedValues(armorConfig.getArmors())) {
                String id = armor.getId();
                // A set needs an id and at least one layer texture.
                if (id == null || (armor.getLayer1Texture() == null && armor.getLayer2Texture() == null)) {
                    continue;
                }
                // ruby:set gives namespace ruby and fallback prefix set; a bare id falls back to
                // vortexpacks.
                String fallNs = id.contains(":") ? id.split(":", 2)[0] : DEFAULT_NS;
                String idPath = id.contains(":") ? id.split(":", 2)[1] : id;
                writeEquipment(versionOutputDir, folder, fallNs, armor.getLayer1Texture(), armor.getLayer2Texture(), idPath);
            }
        }
        if (itemsConfig != null && itemsConfig.getItems() != null) {
            for (PackItemImpl item : itemsConfig.getItems()) {
                ItemPackData pack = item.getPack();
                // Items need a Layer 1 texture; Layer 2 is optional.
                if (pack == null || pack.getLayer1Texture() == null) {
                    continue;
                }
                writeEquipment(versionOutputDir, folder, ItemModelKeyResolver.resolveNamespace(item),
                        pack.getLayer1Texture(), pack.getLayer2Texture(), ItemModelKeyResolver.stripOptionalNamespace(item.getId()));
            }
        }
    }

    /**
     * {@code leather_layer_1/2.png} as sheets of equal slots, as wide as the widest layer and half as high: slot 0
     * holds the layer the merged pack has (else a blank one), then one slot per set with a leather Base Item and a
     * Color holds the set's Frames (1 unless Animated) under each other, then as many rows of its {@code _e} layer
     * when Emissivity is enabled. Pixel (0,0) of the sheet is the mark; pixel (0,0) of a set's slot is its colour,
     * pixel (1,0) its frames, ticks per frame (Speed) and flags (1 Interpolation, 2 emissive); armour models take
     * no texture from there. Missing art stays blank.
     */
    private void writeLeatherSheets(ArmorConfig armorConfig, File dir) throws IOException {
        List<PackArmorImpl> sets = new ArrayList<>();
        if (armorConfig != null && armorConfig.getArmors() != null) {
            for (PackArmorImpl armor : sortedValues(armorConfig.getArmors())) {
                // The material test of ArmorManagerImpl.getPieceMaterial, which dyes only leather pieces.
                Material base = armor.getBaseItem() != null ? Material.matchMaterial(armor.getBaseItem()) : null;
                // A set qualifies with an id, a Color, and a base material whose first
                // underscore-separated word is LEATHER.
                if (armor.getId() != null && armor.getColor() != null && base != null
                        && base.name().split("_")[0].equals("LEATHER")) {
                    sets.add(armor);
                }
            }
        }
        // No qualifying set leaves the leather layers untouched.
        if (sets.isEmpty()) {
            return;
        }
        for (int layer = 1; layer <= 2; layer++) {
            File target = new File(dir, "assets/minecraft/textures/models/armor/leather_layer_" + layer + ".png");
            // The slot width starts at 64, or at the existing layer's width when wider, and grows
            // to the widest source or glow image of any set.
            BufferedImage base = target.isFile() ? ImageIO.read(target) : null;
            int width = base != null ? Math.max(64, base.getWidth()) : 64;
            int rows = 1;
            List<BufferedImage[]> art = new ArrayList<>();
            for (PackArmorImpl armor : sets) {
                String id = armor.getId();
                String fallNs = id.contains(":") ? id.split(":", 2)[0] : DEFAULT_NS;
                String texture = qualifyTexture(ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(dir,
                        layer == 1 ? armor.getLayer1Texture() : armor.getLayer2Texture(), fallNs), fallNs);
                File source = texture != null ? findLayerTexture(dir, texture) : null;
                // Glow art is the same texture with _e appended, looked up only for emissive sets.
                File glow = texture != null && emissive(armor) ? findLayerTexture(dir, texture + "_e") : null;
                BufferedImage[] images = {source != null ? ImageIO.read(source) : null, glow != null ? ImageIO.read(glow) : null};
                for (BufferedImage image : images) {
                    width = image != null ? Math.max(width, image.getWidth()) : width;
                }
                art.add(images);
                // The set needing the most rows sets the sheet height: its frames, doubled when
                // its glow frames sit below them.
                rows = Math.max(rows, frames(armor) * (emissive(armor) ? 2 : 1));
            }
            // Each cell is twice as wide as it is high; the shader relies on this when it divides
            // the sheet height by half the slot width to count rows.
            int height = width / 2;
            // Example: two sets, width 64, one of them with 4 frames and Emissivity, give rows 8
            // and a 192×256 sheet. The shader then finds slotWidth 192/3 = 64 and rows 256/32 = 8.
            BufferedImage sheet = new BufferedImage(width * (sets.size() + 1), height * rows, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            if (base != null) {
                // The existing layer is scaled into slot 0's top cell, which is what pieces with
                // no matching dye draw.
                g.drawImage(base, 0, 0, width, height, null);
            }
            for (int slot = 1; slot <= sets.size(); slot++) {
                PackArmorImpl armor = sets.get(slot - 1);
                int frames = frames(armor);
                int x = slot * width;
                // The layer's frames, then those of its _e layer.
                for (int part = 0; part < 2; part++) {
                    BufferedImage image = art.get(slot - 1)[part];
                    // Each source image is cut into equal horizontal strips, one per frame, and
                    // each strip is scaled into one cell: a 64×128 image with 4 frames gives
                    // strips 32 high.
                    for (int f = 0; image != null && f < frames; f++) {
                        // Glow frames (part 1) start right after the set's own frames, at row
                        // frames.
                        int y = (part * frames + f) * height;
                        int frameHeight = image.getHeight() / frames;
                        g.drawImage(image, x, y, x + width, y + height, 0, f * frameHeight, image.getWidth(),
                                (f + 1) * frameHeight, null);
                    }
                }
                AnimationData animation = armor.getAnimation();
                // Speed is clamped to 1..255 so it fits one colour channel.
                int speed = animation != null ? Math.min(255, Math.max(1, animation.getSpeed())) : 1;
                int flags = (animation != null && animation.isInterpolation() ? 1 : 0) | (emissive(armor) ? 2 : 0);
                // The slot's first pixel is the set's colour, which the shader compares with the
                // vertex dye. The second packs frames, speed and flags into red, green and blue: 4
                // frames, Speed 2, Interpolation and emissive give 0xFF040203.
                sheet.setRGB(x, 0, 0xFF000000 | ArmorColorCalculator.calculateColor(armor.getColor()));
                sheet.setRGB(x + 1, 0, 0xFF000000 | frames << 16 | speed << 8 | flags);
            }
            g.dispose();
            // Written after drawing so the scaled base layer cannot overwrite it; the low byte
            // holds the set count the shader loops over.
            sheet.setRGB(0, 0, SHEET_MARK | sets.size());
            Files.createDirectories(target.getParentFile().toPath());
            // The sheet replaces the layer file in the output.
            ImageIO.write(sheet, "png", target);
        }
    }

    /**
     * 1 unless the set is Animated and has Animation data; Frames is clamped to 1..255 to fit one
     * colour channel.
     */
    private static int frames(PackArmorImpl armor) {
        return armor.isAnimated() && armor.getAnimation() != null ? Math.min(255, Math.max(1, armor.getAnimation().getFrames())) : 1;
    }

    private static boolean emissive(PackArmorImpl armor) {
        return armor.getEmissivity() != null && armor.getEmissivity().isEnabled();
    }

    /**
     * Builds one equipment asset, plus a second one under the leggings name when that differs.
     * Layer textures are copied into the equipment texture folders the asset points at.
     */
    private void writeEquipment(File dir, String folder, String fallbackNs, String rawLayer1, String rawLayer2,
                                String fallbackPrefix) throws IOException {
        String l1 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(dir, rawLayer1, fallbackNs);
        String l2 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(dir, rawLayer2, fallbackNs);
        String prefix = ArmorTexturePrefixUtil.deriveEquipmentPrefix(l1, l2);
        // When no prefix can be derived from the layer paths, the id path passed in is used.
        if (prefix == null || prefix.isEmpty()) {
            prefix = fallbackPrefix;
        }
        String ns = ArmorTexturePrefixUtil.deriveEquipmentNamespace(l1, l2, fallbackNs);
        File source1 = findLayerTexture(dir, l1);
        File source2 = findLayerTexture(dir, l2);
        // With neither texture found, the warning is the only result.
        if (source1 == null && source2 == null) {
            LOG.warning("[VortexPacks] Equipment " + ns + ":" + prefix + " skipped: layer textures not found ("
                    + l1 + ", " + l2 + ")");
            return;
        }
        Set<String> prefixes = new LinkedHashSet<>();
        prefixes.add(prefix);
        // Leggings may also be looked up under a name taken from the layer 2 path. The set keeps a
        // single entry when both names are equal.
        String leggingsPrefix = ArmorTexturePrefixUtil.deriveFromPath(l2);
        if (leggingsPrefix != null && !leggingsPrefix.isEmpty()) {
            prefixes.add(leggingsPrefix);
        }
        for (String p : prefixes) {
            // Namespace and path are checked against the resource-location patterns before
            // anything is written under them.
            if (p == null || !VALID_NS.matcher(ns).matches() || !VALID_PATH.matcher(p).matches()) {
                LOG.warning("[VortexPacks] Invalid equipment id " + ns + ":" + p);
                continue;
            }
            JsonObject layers = new JsonObject();
            if (source1 != null) {
                // Each present layer is copied (replacing older copies) and gets an entry naming
                // ns:p. The asset lists only the layers whose source exists.
                copyTexture(source1, new File(dir, "assets/" + ns + "/textures/entity/equipment/humanoid/" + p + ".png"));
                layers.add("humanoid", equipmentLayer(ns + ":" + p));
            }
            if (source2 != null) {
                copyTexture(source2, new File(dir, "assets/" + ns + "/textures/entity/equipment/humanoid_leggings/" + p + ".png"));
                layers.add("humanoid_leggings", equipmentLayer(ns + ":" + p));
            }
            JsonObject asset = new JsonObject();
            asset.add("layers", layers);
            // The asset is written only if absent, while the textures are always copied again.
            writeJsonIfAbsent(new File(dir, "assets/" + ns + "/" + folder + "/" + p + ".json"), asset);
        }
    }

    /**
     * Example result: [{"texture": "ruby:ruby"}].
     */
    private static JsonArray equipmentLayer(String texture) {
        JsonObject layer = new JsonObject();
        layer.addProperty("texture", texture);
        JsonArray array = new JsonArray();
        array.add(layer);
        return array;
    }

    /** The PNG of a layer texture where ArmorTexturePrefixUtil looks, then under the shared-set name. */
    private static File findLayerTexture(File dir, String qualified) {
        // Example: vortexpacks:ruby is tried as textures/ruby.png, then
        // textures/models/armor/ruby.png, then textures/armor/ruby.png, and then the same for the
        // shared-set name if there is one; the first existing file wins.
        String t = qualifyTexture(qualified, DEFAULT_NS);
        if (t == null) {
            return null;
        }
        String ns = t.substring(0, t.indexOf(':'));
        String path = t.substring(t.indexOf(':') + 1);
        String shared = ArmorTexturePrefixUtil.sharedSetArmorLayerFallbackRelativePath(path);
        for (String p : shared != null ? List.of(path, shared) : List.of(path)) {
            for (String folder : new String[] {"", "models/armor/", "armor/"}) {
                File f = new File(dir, "assets/" + ns + "/textures/" + folder + p + ".png");
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Creates the target's folders and overwrites any file already there.
     */
    private static void copyTexture(File source, File target) throws IOException {
        Files.createDirectories(target.getParentFile().toPath());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** {@code ns:path} of a texture without {@code .png} or a leading {@code textures/}. */
    private static String qualifyTexture(String raw, String defaultNs) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Example: textures\item\sword.PNG gives vortexpacks:item/sword, and
        // mypack:textures/item/sword.png gives mypack:item/sword.
        String t = raw.trim().replace('\\', '/');
        if (t.toLowerCase(Locale.ROOT).endsWith(".png")) {
            t = t.substring(0, t.length() - 4);
        }
        int colon = t.indexOf(':');
        // Only a colon at index 1 or later names a namespace; a leading colon is dropped and the
        // default namespace used.
        String ns = colon >= 1 ? t.substring(0, colon) : defaultNs;
        String path = colon >= 0 ? t.substring(colon + 1) : t;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        return path.isEmpty() ? null : ns + ":" + path;
    }

    /**
     * Takes a name from qualifyTexture, which always has a colon: ns:item/x maps to
     * assets/ns/textures/item/x.png.
     */
    private static File textureFile(File dir, String qualifiedTexture) {
        int colon = qualifiedTexture.indexOf(':');
        return new File(dir, "assets/" + qualifiedTexture.substring(0, colon) + "/textures/"
                + qualifiedTexture.substring(colon + 1) + ".png");
    }

    /** A model reference; without a namespace, the one (item's, then vortexpacks) whose models/ holds it. */
    private static String qualifyModel(File dir, String raw, String preferredNs) {
        String m = raw.trim().replace('\\', '/');
        if (m.toLowerCase(Locale.ROOT).endsWith(".json")) {
            m = m.substring(0, m.length() - 5);
        }
        // A namespaced reference is returned as written, minus .json; leading slashes are stripped
        // only from bare ones.
        if (m.indexOf(':') >= 1) {
            return m;
        }
        while (m.startsWith("/")) {
            m = m.substring(1);
        }
        // Example: item/chair.json with namespace deco gives deco:item/chair if
        // assets/deco/models/item/chair.json exists in the output.
        for (String ns : new String[] {preferredNs, DEFAULT_NS}) {
            if (ns != null && new File(dir, "assets/" + ns + "/models/" + m + ".json").isFile()) {
                return ns + ":" + m;
            }
        }
        // Found in neither namespace, it stays bare, which the client resolves in the minecraft
        // namespace.
        return m;
    }

    /** The file of a model reference inside the output, or null when it is not there. */
    private static File modelFile(File dir, String model) {
        int colon = model.indexOf(':');
        // A bare reference, or one with a leading colon, is looked up under minecraft, matching
        // how the client resolves it.
        String ns = colon >= 1 ? model.substring(0, colon) : "minecraft";
        File f = new File(dir, "assets/" + ns + "/models/" + model.substring(colon + 1) + ".json");
        return f.isFile() ? f : null;
    }

    /**
     * Null when the stack is null, has no meta, or sets no custom model data; the caller then adds
     * no legacy override.
     */
    private static Integer customModelDataOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasCustomModelData() ? meta.getCustomModelData() : null;
    }

    private static int readPackFormat(File dir) {
        JsonObject root = readJsonObject(new File(dir, "pack.mcmeta"));
        // Any missing piece (no file, no pack object, no pack_format) ends in a runtime exception
        // here and yields 0.
        try {
            return root.getAsJsonObject("pack").get("pack_format").getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Values ordered by map key, so the output does not depend on HashMap order. */
    private static <V> List<V> sortedValues(Map<String, V> map) {
        List<V> values = new ArrayList<>();
        // The TreeMap copy orders by key; null values are dropped, so callers never see them.
        new TreeMap<>(map).values().forEach(v -> {
            if (v != null) {
                values.add(v);
            }
        });
        return values;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * True when at least one entry is non-blank, so a list of blank textures falls through to the
     * vanilla model.
     */
    private static boolean hasAny(List<String> values) {
        return values != null && values.stream().anyMatch(PackBuilder::notBlank);
    }

    private static JsonObject readJsonObject(File file) {
        if (!file.isFile()) {
            return null;
        }
        // A parse failure logs a warning and returns null, so callers start from an empty or
        // guessed object and the unreadable file gets overwritten. Valid JSON that is not an
        // object also gives null, without a warning.
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            LOG.warning("[VortexPacks] Unreadable JSON replaced: " + file + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * Creates parent folders and overwrites any existing file.
     */
    private static void writeJson(File file, JsonElement json) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(json, w);
        }
    }

    private static void writeJsonIfAbsent(File file, JsonElement json) throws IOException {
        // Any existing file, even one that is not valid JSON, is left as it is; this is how files
        // from the layers win over generated ones.
        if (!file.exists()) {
            writeJson(file, json);
        }
    }
}
