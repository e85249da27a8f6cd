package net.zenvanor.vortexpacks.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Helpers for armor texture paths and merged-pack namespace discovery.
 */
public final class ArmorTexturePrefixUtil {

    private ArmorTexturePrefixUtil() {
    }

    /**
     * Normalize a texture path: trims, unifies separators to {@code /}, strips leading slashes, and prefixes
     * {@code defaultNamespace + ":"} when no namespace is present (first {@code :} at index >= 1).
     */
    public static String qualifyTexturePath(String raw, String defaultNamespace) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String t = raw.trim().replace('\\', '/');
        // Only a colon at index 1 or later counts as a namespace separator. For example,
        // "myns:armor/foo" is returned unchanged, while "/armor/foo" with no default becomes
        // "vortexpacks:armor/foo".
        if (t.indexOf(':') >= 1) {
            return t;
        }
        String ns = (defaultNamespace == null || defaultNamespace.isBlank())
                ? "vortexpacks"
                : defaultNamespace.trim();
        while (t.startsWith("/")) {
            t = t.substring(1);
        }
        return ns + ":" + t;
    }

    /**
     * Like {@link #qualifyTexturePath} but when the path is not namespaced, use the namespace seen on disk
     * under merged pack {@code assets/*}/textures (layer or model folder). Handles both {@code *_layer_1} and
     * {@code *_armor_layer_1} style names. Falls back to {@code preferredNamespace} (or {@code vortexpacks})
     * when nothing is found.
     */
    public static String qualifyTexturePathWithDiskDiscover(
            File mergedPackRoot, String raw, String preferredNamespace) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String t = raw.trim().replace('\\', '/');
        if (t.indexOf(':') >= 1) {
            return t;
        }
        String ns = (preferredNamespace == null || preferredNamespace.isBlank())
                ? "vortexpacks"
                : preferredNamespace.trim();
        if (mergedPackRoot != null) {
            // Discovery receives the untrimmed input and does its own trimming and slash
            // stripping. A null result keeps the preferred namespace.
            String d = discoverNamespaceOnDisk(mergedPackRoot, raw);
            if (d != null) {
                ns = d;
            }
        }
        return qualifyTexturePath(raw, ns);
    }

    /**
     * Find {@code assets/<namespace>} that contains a PNG matching {@code rawPath} (or its shared-set fallback),
     * checking {@code textures/models/armor/}, {@code textures/armor/}, and {@code textures/}.
     * Returns {@code null} when {@code rawPath} is already namespaced or nothing is found.
     */
    public static String discoverNamespaceOnDisk(File mergedPackRoot, String rawPath) {
        if (mergedPackRoot == null || !mergedPackRoot.isDirectory() || rawPath == null || rawPath.isBlank()) {
            return null;
        }
        if (rawPath.indexOf(':') >= 1) {
            return null;
        }
        String rel = rawPath.trim().replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        // Adds .png only when that extension is absent in any case, so "foo" becomes "foo.png" and
        // "foo.PNG" is kept as is.
        String relPng = rel.toLowerCase(Locale.ROOT).endsWith(".png") ? rel : rel + ".png";
        File assets = new File(mergedPackRoot, "assets");
        if (!assets.isDirectory()) {
            return null;
        }
        File[] nsDirs = assets.listFiles(File::isDirectory);
        if (nsDirs == null) {
            return null;
        }
        // Within each namespace the exact name is checked before the shared-set name. listFiles
        // gives no guaranteed order, so when several namespaces hold a match, the one returned
        // depends on the file system.
        String altPng = sharedSetArmorLayerFallbackRelativePath(relPng);
        for (File nsDir : nsDirs) {
            if (textureExistsUnderNs(nsDir, relPng)) {
                return nsDir.getName();
            }
            if (altPng != null && textureExistsUnderNs(nsDir, altPng)) {
                return nsDir.getName();
            }
        }
        return null;
    }

    /**
     * Folders are tried from most to least specific, and one existing file in any of them is
     * enough.
     */
    private static boolean textureExistsUnderNs(File nsDir, String relPng) {
        return new File(nsDir, "textures/models/armor/" + relPng).isFile()
                || new File(nsDir, "textures/armor/" + relPng).isFile()
                || new File(nsDir, "textures/" + relPng).isFile();
    }

    /**
     * Maps a slot-specific name such as {@code foo_helmet_layer_1} to the shared set name
     * {@code foo_armor_layer_1}. Names without a helmet/chestplate/leggings/boots layer suffix return {@code null}.
     *
     * @param relativeTexturePath path under {@code assets/<ns>/textures/} with forward slashes, e.g.
     *                            {@code models/armor/foo_helmet_layer_1.png}
     * @return alternate relative path, or {@code null} if not applicable
     */
    public static String sharedSetArmorLayerFallbackRelativePath(String relativeTexturePath) {
        if (relativeTexturePath == null || relativeTexturePath.isBlank()) {
            return null;
        }
        String rel = relativeTexturePath.trim().replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        boolean hadPng = rel.toLowerCase(Locale.ROOT).endsWith(".png");
        String relNoPng = hadPng ? rel.substring(0, rel.length() - 4) : rel;
        int slash = relNoPng.lastIndexOf('/');
        String dir = slash >= 0 ? relNoPng.substring(0, slash + 1) : "";
        String base = slash >= 0 ? relNoPng.substring(slash + 1) : relNoPng;
        // The match is case-insensitive and anchored at the end of the file name, so only a final
        // slot suffix is rewritten. For example, "models/armor/foo_helmet_layer_1.png" becomes
        // "models/armor/foo_armor_layer_1.png". Layer numbers other than 1 or 2 are left alone.
        String newBase = base.replaceFirst(
                "(?i)_(helmet|chestplate|leggings|boots)_layer_([12])$", "_armor_layer_$2");
        // No replacement means there was no slot suffix, which includes names already in
        // shared-set form.
        if (newBase.equals(base)) {
            return null;
        }
        String out = dir + newBase;
        return hadPng ? out + ".png" : out;
    }

    /**
     * Same as {@link #sharedSetArmorLayerFallbackRelativePath} but for {@code namespace:relativePath} texture strings.
     *
     * @return alternate qualified path, or {@code null}
     */
    public static String sharedSetArmorLayerFallbackTexturePath(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) {
            return null;
        }
        String raw = texturePath.trim();
        String ns = "";
        String rel = raw;
        int colon = raw.indexOf(':');
        if (colon >= 1) {
            // The namespace keeps its colon so it can be prefixed back unchanged. Without a
            // namespace the prefix stays empty.
            ns = raw.substring(0, colon).trim() + ":";
            rel = raw.substring(colon + 1).trim().replace('\\', '/');
        } else {
            rel = rel.replace('\\', '/');
        }
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        boolean hadPng = rel.toLowerCase(Locale.ROOT).endsWith(".png");
        // The extension is added so the relative helper sees a file name, then stripped again
        // below so the result matches the input's form. For example, "myns:foo_boots_layer_2"
        // becomes "myns:foo_armor_layer_2".
        String relForFallback = hadPng ? rel : rel + ".png";
        String alt = sharedSetArmorLayerFallbackRelativePath(relForFallback);
        if (alt == null) {
            return null;
        }
        if (!hadPng && alt.endsWith(".png")) {
            alt = alt.substring(0, alt.length() - 4);
        }
        return ns + alt;
    }

    /**
     * Bounded walk under {@code packs/.generated} to find merged pack roots (pack.mcmeta + assets).
     * Returns the most recently modified match.
     */
    public static File findLatestMergedPackRoot(File packsDir) {
        if (packsDir == null || !packsDir.isDirectory()) {
            return null;
        }
        File gen = new File(packsDir, ".generated");
        if (!gen.isDirectory()) {
            return null;
        }
        List<File> roots = new ArrayList<>();
        // The depth limit of 6 counts directory levels below .generated.
        collectMergedPackRoots(gen, roots, 0, 6);
        // The newest match by modification time wins, and an empty list gives null.
        return roots.stream().max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }

    private static void collectMergedPackRoots(File dir, List<File> out, int depth, int maxDepth) {
        if (depth > maxDepth || !dir.isDirectory()) {
            return;
        }
        // An assets folder is never a pack root and can hold deep texture trees, so it is not
        // walked.
        if ("assets".equals(dir.getName())) {
            return;
        }
        File mcmeta = new File(dir, "pack.mcmeta");
        File assets = new File(dir, "assets");
        if (mcmeta.isFile() && assets.isDirectory()) {
            // Descent stops at a root, so directories nested inside a found pack are never
            // collected.
            out.add(dir);
            return;
        }
        File[] ch = dir.listFiles(File::isDirectory);
        if (ch == null) {
            return;
        }
        for (File c : ch) {
            collectMergedPackRoots(c, out, depth + 1, maxDepth);
        }
    }

    /**
     * @param packDirPath packs directory path (absolute or relative)
     * @return the absolute path as given, a relative path resolved under the plugin data folder,
     *         or {@code null} if inputs are invalid
     */
    public static File resolvePacksDirectory(Plugin plugin, String packDirPath) {
        if (plugin == null || packDirPath == null || packDirPath.isBlank()) {
            return null;
        }
        String p = packDirPath.trim();
        File f = new File(p);
        // A relative path resolves against the plugin data folder, not the working directory.
        return f.isAbsolute() ? f : new File(plugin.getDataFolder(), p);
    }

    /**
     * Latest merged pack root on disk for the packs directory resolved from {@code packDirPath}.
     *
     * @param packDirPath packs directory path (absolute or relative)
     */
    public static File latestMergedPackRootForPlugin(Plugin plugin, String packDirPath) {
        return findLatestMergedPackRoot(resolvePacksDirectory(plugin, packDirPath));
    }

    /**
     * Namespace of the first namespaced layer texture, else {@code fallbackNamespace},
     * else {@code vortexpacks}.
     */
    public static String deriveEquipmentNamespace(String layer1Texture, String layer2Texture, String fallbackNamespace) {
        // The namespace from layer1 takes precedence over the one from layer2.
        String ns = namespaceFromNamespacedTexture(layer1Texture);
        if (ns != null) {
            return ns;
        }
        ns = namespaceFromNamespacedTexture(layer2Texture);
        if (ns != null) {
            return ns;
        }
        if (fallbackNamespace != null && !fallbackNamespace.isBlank()) {
            return fallbackNamespace.trim();
        }
        return "vortexpacks";
    }

    public static String deriveEquipmentNamespace(String layer1Texture, String layer2Texture) {
        return deriveEquipmentNamespace(layer1Texture, layer2Texture, null);
    }

    private static String namespaceFromNamespacedTexture(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) {
            return null;
        }
        int c = texturePath.indexOf(':');
        if (c < 1) {
            return null;
        }
        return texturePath.substring(0, c);
    }

    public static String deriveEquipmentPrefix(String layer1Texture, String layer2Texture) {
        String p = deriveFromPath(layer1Texture);
        if (p != null && !p.isEmpty()) {
            return p;
        }
        p = deriveFromPath(layer2Texture);
        if (p != null && !p.isEmpty()) {
            return p;
        }
        return null;
    }

    public static String deriveFromPath(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) {
            return null;
        }
        String path = texturePath;
        if (path.contains(":")) {
            // Splits on the first colon only and drops the namespace, so any later colons stay in
            // the path.
            path = path.split(":", 2)[1];
        }
        if (path.contains("/")) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        if (path.toLowerCase().endsWith(".png")) {
            path = path.substring(0, path.length() - 4);
        }

        String[] suffixes = {"_armor_layer_1", "_armor_layer_2", "_layer_1", "_layer_2"};
        for (String suffix : suffixes) {
            if (path.toLowerCase().endsWith(suffix)) {
                return path.substring(0, path.length() - suffix.length());
            }
        }
        return path;
    }
}
