/*
 * Turns configured tooltip styles into resource-pack sprites. For each style, emit copies the
 * background image and the optional frame image from the pack sources into
 * assets/<namespace>/textures/gui/sprites/tooltip under the version output directory, and writes a
 * .png.mcmeta beside each. processLayer reads and checks one image, validateBorders guards
 * nine-slice borders, and buildMcmeta and borderToJson build the JSON written through the shared
 * Gson instance. After all styles, writeTooltipSpriteListJson indexes each namespace's tooltip
 * directory into _list.json. A failing style is logged and skipped, and the run goes on.
 */
package net.zenvanor.vortexpacks.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.zenvanor.vortexpacks.config.TooltipAnimationYaml;
import net.zenvanor.vortexpacks.config.TooltipBorderYaml;
import net.zenvanor.vortexpacks.config.TooltipLayerPathUtil;
import net.zenvanor.vortexpacks.config.TooltipLayerYaml;
import net.zenvanor.vortexpacks.config.TooltipScalingKind;
import net.zenvanor.vortexpacks.config.TooltipStyleDefinition;
import net.zenvanor.vortexpacks.config.TooltipsConfig;

public final class TooltipPackEmitter {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private TooltipPackEmitter() {
    }

    /**
     * Effective borders for PNG validation and mcmeta: uniform {@code Border} wins over
     * {@code Borders}.
     */
    private static TooltipBorderYaml resolveEffectiveBorders(TooltipLayerYaml layer) throws IOException {
        // A uniform value is expanded to the same value on all four sides, so Border 4 gives
        // left=right=top=bottom=4. Only this path rejects a negative value; Borders sides are
        // checked later in validateBorders, and only for nine-slice layers.
        if (layer.getBorder() != null) {
            int value = layer.getBorder();
            if (value < 0) {
                throw new IOException("Border must be >= 0");
            }
            TooltipBorderYaml b = new TooltipBorderYaml();
            b.setLeft(value);
            b.setRight(value);
            b.setTop(value);
            b.setBottom(value);
            return b;
        }
        // May be null when neither key is set; processLayer treats that as an error only for
        // nine-slice scaling.
        return layer.getBorders();
    }

    /**
     * Does nothing unless emitForThisVersion is true and the config holds at least one style.
     * Entries with a blank id are skipped silently.
     */
    public static void emit(
            TooltipsConfig tooltipsConfig,
            File globalPackRoot,
            List<File> versionPackLayers,
            File versionOutputDir,
            String minecraftVersion,
            boolean emitForThisVersion,
            Logger logger) throws IOException {
        if (!emitForThisVersion) {
            return;
        }
        if (tooltipsConfig == null || tooltipsConfig.getTooltips() == null || tooltipsConfig.getTooltips().isEmpty()) {
            return;
        }
        Set<String> namespacesForSpriteIndex = new LinkedHashSet<>();
        for (TooltipStyleDefinition def : tooltipsConfig.getTooltips().values()) {
            if (def == null || def.getId() == null || def.getId().isBlank()) {
                continue;
            }
            if (def.getBackground() != null && def.getBackground().getPath() != null
                    && !def.getBackground().getPath().isBlank()) {
                // The namespace is recorded before emitOne runs, so it is still indexed when this
                // style fails, as long as the directory holds sprite files.
                namespacesForSpriteIndex.add(def.outputNamespace());
            }
            // Any exception from one style, checked or runtime, is caught here so the remaining
            // styles still emit; with a null logger the failure leaves no trace.
            try {
                emitOne(def, globalPackRoot, versionPackLayers, versionOutputDir, logger);
            } catch (Exception e) {
                if (logger != null) {
                    logger.warning("[VortexPacks] Tooltip style '" + def.getId() + "': " + e.getMessage());
                    logger.log(Level.FINE, "[VortexPacks] Tooltip emit detail", e);
                }
            }
        }
        // Indexing runs after every style, so a namespace shared by several styles gets one
        // _list.json covering all of their sprites. Only IOException is caught here.
        for (String ns : namespacesForSpriteIndex) {
            try {
                writeTooltipSpriteListJson(versionOutputDir, ns, logger);
            } catch (IOException e) {
                if (logger != null) {
                    logger.warning("[VortexPacks] Tooltip sprite _list.json (" + ns + "): " + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes a sorted {@code _list.json} index of the tooltip sprite files in the namespace's tooltip directory.
     */
    private static void writeTooltipSpriteListJson(File versionOutputDir, String namespace, Logger logger)
            throws IOException {
        // Same directory that emitOne writes into. When it is missing or holds no .png or
        // .png.mcmeta files, nothing is written and any earlier _list.json stays as it was.
        File dir = new File(versionOutputDir, "assets/" + namespace + "/textures/gui/sprites/tooltip");
        if (!dir.isDirectory()) {
            return;
        }
        String[] names = dir.list();
        if (names == null || names.length == 0) {
            return;
        }
        List<String> files = new ArrayList<>();
        for (String f : names) {
            // Excluded so that rewriting the index never lists itself.
            if ("_list.json".equals(f)) {
                continue;
            }
            if (f.endsWith(".png") || f.endsWith(".png.mcmeta")) {
                files.add(f);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        // Plain string order puts each .png right before its .png.mcmeta, e.g. a_frame.png then
        // a_frame.png.mcmeta.
        Collections.sort(files);
        JsonObject root = new JsonObject();
        root.add("directories", new JsonArray());
        JsonArray filesArr = new JsonArray();
        for (String f : files) {
            filesArr.add(new JsonPrimitive(f));
        }
        root.add("files", filesArr);
        File out = new File(dir, "_list.json");
        try (BufferedWriter w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        }
        if (logger != null) {
            logger.fine("[VortexPacks] Wrote " + out.getName() + " (" + files.size() + " entries) for " + namespace);
        }
    }

    /**
     * Exceptions propagate to emit, which logs them. The background is written before the frame,
     * so a background failure leaves that style with no frame output.
     */
    private static void emitOne(
            TooltipStyleDefinition def,
            File globalPackRoot,
            List<File> versionPackLayers,
            File versionOutputDir,
            Logger logger) throws IOException {
        String styleId = def.getId().trim();
        if (def.getBackground() == null || def.getBackground().getPath() == null
                || def.getBackground().getPath().isBlank()) {
            throw new IOException("missing Background.Path");
        }

        String namespace = def.outputNamespace();
        String spriteStem = def.outputSpriteStem();
        // Rejects a blank stem or the literal stem unnamed, so no sprite file is named from it.
        if (spriteStem.isBlank() || "unnamed".equals(spriteStem)) {
            throw new IOException("invalid style id for tooltip entry");
        }

        if (def.getFrame() != null && def.getFrame().getPath() != null && def.getBackground() != null
                && def.getBackground().getPath() != null) {
            String nsBg = TooltipLayerPathUtil.namespace(def.getBackground().getPath());
            String nsFr = TooltipLayerPathUtil.namespace(def.getFrame().getPath());
            // A mismatch only logs a warning; both layers still go to the one directory built from
            // def.outputNamespace().
            if (!nsBg.equals(nsFr) && logger != null) {
                logger.warning("[VortexPacks] Tooltip '" + styleId + "': Background Path namespace ("
                        + nsBg + ") differs from Frame (" + nsFr + "); using Background namespace for output.");
            }
        }

        File outDir = new File(versionOutputDir, "assets/" + namespace + "/textures/gui/sprites/tooltip");
        // Created before either layer is handled, because processLayer copies straight into it.
        Files.createDirectories(outDir.toPath());

        if (def.getBackground() != null) {
            processLayer(def.getBackground(), globalPackRoot, versionPackLayers, outDir, spriteStem + "_background",
                    logger);
        } else if (logger != null) {
            logger.warning("[VortexPacks] Tooltip '" + styleId + "': missing Background section, skipped.");
        }

        // The frame is optional: without it only a warning is logged, and the background sprite
        // already written stays.
        if (def.getFrame() != null) {
            processLayer(def.getFrame(), globalPackRoot, versionPackLayers, outDir, spriteStem + "_frame", logger);
        } else if (logger != null) {
            logger.warning("[VortexPacks] Tooltip '" + styleId + "': missing Frame section, skipped.");
        }

        if (logger != null) {
            logger.info("[VortexPacks] Tooltip style '" + def.styleKeyForItems() + "' emitted to assets/" + namespace
                    + "/textures/gui/sprites/tooltip/");
        }
    }

    /**
     * Copies one image into outDir as outputBaseName.png and writes outputBaseName.png.mcmeta
     * beside it. Any invalid input throws IOException.
     */
    private static void processLayer(
            TooltipLayerYaml layer,
            File globalPackRoot,
            List<File> versionPackLayers,
            File outDir,
            String outputBaseName,
            Logger logger) throws IOException {
        if (layer.getPath() == null || layer.getPath().isBlank()) {
            throw new IOException("layer '" + outputBaseName + "' has no Path");
        }
        File source = TooltipLayerPathUtil.resolvePackSource(layer.getPath(), versionPackLayers, globalPackRoot);
        if (!source.isFile()) {
            throw new IOException("missing source image: " + source.getAbsolutePath());
        }

        // ImageIO.read returns null when no installed reader understands the file's format, and
        // that case is turned into an error here.
        BufferedImage image = ImageIO.read(source);
        if (image == null) {
            throw new IOException("could not decode image: " + source.getAbsolutePath());
        }

        TooltipScalingKind scaleKind = layer.resolveScalingKind();
        TooltipBorderYaml borders = resolveEffectiveBorders(layer);

        // Borders are required and size-checked only for nine-slice scaling. Stretch and tile
        // layers skip this, though a negative uniform Border has already failed in
        // resolveEffectiveBorders.
        if (scaleKind == TooltipScalingKind.NINE_SLICE) {
            if (borders == null) {
                throw new IOException("missing Border or Borders for " + outputBaseName + " (required for Nine Slice scaling)");
            }
            // An animated sheet is checked against one frame, the height the mcmeta describes.
            validateBorders(borders, image.getWidth(), layer.getAnimation() != null && layer.getAnimation().getFrameHeight() > 0
                    ? layer.getAnimation().getFrameHeight() : image.getHeight(), outputBaseName);
        }

        File destPng = new File(outDir, outputBaseName + ".png");
        // The source bytes are copied unchanged and overwrite earlier output. This happens before
        // the animation checks, so a failing check leaves this PNG without a newly written
        // .mcmeta.
        Files.copy(source.toPath(), destPng.toPath(), StandardCopyOption.REPLACE_EXISTING);

        int sliceWidth = image.getWidth();
        int sliceHeight = image.getHeight();
        JsonObject animationJson = null;
        if (layer.getAnimation() != null) {
            TooltipAnimationYaml anim = layer.getAnimation();
            if (anim.getFrameHeight() <= 0) {
                throw new IOException("Animation.Frame Height must be > 0 for " + outputBaseName);
            }
            // Example: a 16x64 sheet with Frame Height 16 gives 64 / 16 = 4 frames, a scaling
            // height of 16 and default frames [0, 1, 2, 3]. A height of 60 fails here.
            if (image.getHeight() % anim.getFrameHeight() != 0) {
                throw new IOException("image height " + image.getHeight() + " not divisible by Frame Height "
                        + anim.getFrameHeight() + " for " + outputBaseName);
            }
            sliceHeight = anim.getFrameHeight();
            int frameCount = image.getHeight() / anim.getFrameHeight();
            List<Integer> frameIndices = new ArrayList<>();
            // An explicit Frames list replaces the sequential default, kept in its given order
            // with repeats included.
            if (anim.getFrames() != null && !anim.getFrames().isEmpty()) {
                frameIndices.addAll(anim.getFrames());
            } else {
                for (int i = 0; i < frameCount; i++) {
                    frameIndices.add(i);
                }
            }
            animationJson = new JsonObject();
            // A frametime of zero or less becomes 1.
            int ft = anim.getFrametime() > 0 ? anim.getFrametime() : 1;
            animationJson.addProperty("frametime", ft);
            JsonArray framesArr = new JsonArray();
            for (Integer fi : frameIndices) {
                framesArr.add(new JsonPrimitive(fi));
            }
            animationJson.add("frames", framesArr);
        }

        JsonObject mcmeta = buildMcmeta(scaleKind, sliceWidth, sliceHeight, borders, layer.getStretchInner(),
                animationJson);
        File destMeta = new File(outDir, outputBaseName + ".png.mcmeta");
        try (BufferedWriter w = Files.newBufferedWriter(destMeta.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(mcmeta, w);
        }
        if (logger != null) {
            logger.fine("[VortexPacks] Wrote tooltip sprite " + destPng.getName() + " + mcmeta for " + outputBaseName);
        }
    }

    /**
     * Equal sums pass: borders 3 and 3 on a 6-pixel-wide image leave a zero-width centre, while 4
     * and 3 fail. For animated layers, imgH is one frame's height.
     */
    private static void validateBorders(TooltipBorderYaml borders, int imgW, int imgH, String name) throws IOException {
        if (borders.getLeft() < 0 || borders.getRight() < 0 || borders.getTop() < 0 || borders.getBottom() < 0) {
            throw new IOException("negative border for " + name);
        }
        if (borders.getLeft() + borders.getRight() > imgW || borders.getTop() + borders.getBottom() > imgH) {
            throw new IOException("borders exceed image size for " + name);
        }
    }

    /**
     * Produces {"gui":{"scaling":{...}}}, plus a top-level animation object when one is given.
     * Width and height are always written; border and stretch_inner appear only for nine-slice.
     */
    private static JsonObject buildMcmeta(
            TooltipScalingKind kind,
            int width,
            int height,
            TooltipBorderYaml borders,
            Boolean stretchInner,
            JsonObject animationBlock) {
        JsonObject scaling = new JsonObject();
        switch (kind) {
            case STRETCH -> {
                scaling.addProperty("type", "stretch");
                scaling.addProperty("width", width);
                scaling.addProperty("height", height);
            }
            case TILE -> {
                scaling.addProperty("type", "tile");
                scaling.addProperty("width", width);
                scaling.addProperty("height", height);
            }
            case NINE_SLICE -> {
                scaling.addProperty("type", "nine_slice");
                scaling.addProperty("width", width);
                scaling.addProperty("height", height);
                scaling.add("border", borderToJson(borders));
                // An unset StretchInner counts as true; only an explicit false turns it off.
                boolean stretchCenter = stretchInner == null || Boolean.TRUE.equals(stretchInner);
                scaling.addProperty("stretch_inner", stretchCenter);
            }
        }
        JsonObject gui = new JsonObject();
        gui.add("scaling", scaling);
        JsonObject root = new JsonObject();
        root.add("gui", gui);
        if (animationBlock != null) {
            root.add("animation", animationBlock);
        }
        return root;
    }

    /**
     * Writes a single number, the left side's value, when isUniform() reports true. Otherwise it
     * writes an object with all four sides.
     */
    private static JsonElement borderToJson(TooltipBorderYaml borders) {
        if (borders.isUniform()) {
            return new JsonPrimitive(borders.getLeft());
        }
        JsonObject o = new JsonObject();
        o.addProperty("left", borders.getLeft());
        o.addProperty("right", borders.getRight());
        o.addProperty("top", borders.getTop());
        o.addProperty("bottom", borders.getBottom());
        return o;
    }
}
