package net.zenvanor.vortexpacks.item;

import java.util.Collections;
import java.util.List;

import net.zenvanor.vortexpacks.api.item.ItemPackData;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.BlockPackDataImpl;
import net.zenvanor.vortexpacks.config.FurnitureImpl;
import net.zenvanor.vortexpacks.util.ArmorTexturePrefixUtil;

import org.bukkit.NamespacedKey;

/**
 * Resolves the {@code item_model} key of pack items and furniture.
 * <p>
 * The key is {@code <namespace>:<id without namespace>}. The namespace is the first one found in
 * this order: the id itself ({@code myns:ruby}), the {@code Pack.Model}, the first namespaced
 * texture, else {@code vortexpacks}. A namespace counts only when its colon is at index 1 or later,
 * the same rule as {@link ArmorTexturePrefixUtil}. For example, id {@code ruby} with no namespaced
 * model or texture gives {@code vortexpacks:ruby}, and id {@code myns:ruby} gives
 * {@code myns:ruby}. The pack builder must write {@code assets/<namespace>/items/<path>.json} for
 * the same key.
 */
public final class ItemModelKeyResolver {

    private ItemModelKeyResolver() {
    }

    /**
     * @return the item_model key of a pack item
     * @throws IllegalArgumentException when the item or its id is missing, or when the namespace
     *                                  or path holds characters a NamespacedKey does not accept
     */
    public static NamespacedKey resolveItemModelKey(PackItem item) {
        if (item == null) {
            throw new IllegalArgumentException("Pack item is null");
        }
        String path = stripOptionalNamespace(item.getId());
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Pack item has no id: '" + item.getId() + "'");
        }
        // The NamespacedKey constructor throws IllegalArgumentException for invalid characters,
        // for example upper case letters or spaces in the id.
        return new NamespacedKey(resolveNamespace(item), path);
    }

    /**
     * Non-throwing form of {@link #resolveItemModelKey(PackItem)}.
     *
     * @return the key as {@code namespace:path}, or {@code null} when it cannot be resolved
     */
    public static String resolveItemModelKeyString(PackItem item) {
        if (item == null) {
            return null;
        }
        try {
            return resolveItemModelKey(item).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Human-readable description of what the item_model key is computed from, for error logs.
     * Never throws.
     */
    public static String describeModelKeyContext(PackItem item) {
        if (item == null) {
            return "Pack item: null";
        }
        ItemPackData pack = item.getPack();
        String namespace = resolveNamespace(item);
        String path = stripOptionalNamespace(item.getId());
        return "Pack item id='" + item.getId() + "'"
                + ", material='" + item.getMaterial() + "'"
                + ", Pack.Model='" + (pack != null ? pack.getModel() : null) + "'"
                + ", Pack.Textures=" + (pack != null ? pack.getTextures() : null)
                + ", computed namespace='" + namespace + "'"
                + ", computed path='" + path + "'"
                + " (allowed: a-z, 0-9, '.', '_', '-'; in the path also '/')";
    }

    /**
     * Namespace of a pack item: from its id, else its pack model, else its pack textures, else
     * {@code vortexpacks}. Never null.
     */
    public static String resolveNamespace(PackItem item) {
        if (item == null) {
            return resolveNamespace(null, null, null);
        }
        ItemPackData pack = item.getPack();
        if (pack == null) {
            return resolveNamespace(item.getId(), null, null);
        }
        return resolveNamespace(item.getId(), pack.getModel(), pack.getTextures());
    }

    /**
     * Namespace of {@code id} when it is {@code ns:path}; else of {@code model} when namespaced;
     * else of the first namespaced entry of {@code textures} (which may be null); else
     * {@code vortexpacks}. Never null.
     */
    public static String resolveNamespace(String id, String model, List<String> textures) {
        // deriveEquipmentNamespace(a, b, fallback) gives the namespace of a, else of b, else the
        // fallback (else vortexpacks). Folding the textures from the last one to the first makes
        // the fallback the namespace of the first namespaced texture.
        String fallback = null;
        if (textures != null) {
            for (int i = textures.size() - 1; i >= 0; i--) {
                fallback = ArmorTexturePrefixUtil.deriveEquipmentNamespace(
                        textures.get(i), null, fallback);
            }
        }
        return ArmorTexturePrefixUtil.deriveEquipmentNamespace(id, model, fallback);
    }

    /**
     * Drops a leading {@code namespace:} from an id: {@code "myns:ruby_helmet"} gives
     * {@code "ruby_helmet"}. An id without a colon is returned unchanged, null stays null.
     */
    public static String stripOptionalNamespace(String id) {
        if (id == null) {
            return null;
        }
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /**
     * Same rule as {@link #resolveItemModelKey(PackItem)} with the furniture id, its
     * {@code Pack.Model} and {@code Pack.Texture}.
     *
     * @return the key, or {@code null} when the furniture has no pack data, no id or an invalid key
     */
    public static NamespacedKey resolveFurnitureItemModelKey(FurnitureImpl furniture) {
        if (furniture == null || furniture.getPack() == null) {
            return null;
        }
        String path = stripOptionalNamespace(furniture.getId());
        if (path == null || path.isEmpty()) {
            return null;
        }
        BlockPackDataImpl pack = furniture.getPack();
        List<String> textures = pack.getTexture() != null && !pack.getTexture().isBlank()
                ? Collections.singletonList(pack.getTexture())
                : null;
        try {
            String namespace = resolveNamespace(furniture.getId(), pack.getModel(), textures);
            return new NamespacedKey(namespace, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
