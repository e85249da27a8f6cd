package net.zenvanor.vortexpacks.item;

import java.util.List;

import net.zenvanor.vortexpacks.api.item.ItemPackData;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.BlockPackDataImpl;
import net.zenvanor.vortexpacks.config.FurnitureImpl;
import net.zenvanor.vortexpacks.util.ArmorTexturePrefixUtil;

import org.bukkit.NamespacedKey;

/**
 * The {@code item_model} key {@code <namespace>:<id without namespace>} of pack items and furniture; the
 * namespace comes from the id, else the pack model, else the first namespaced texture, else {@code vortexpacks}.
 */
public final class ItemModelKeyResolver {

    private ItemModelKeyResolver() {
    }

    /** @throws IllegalArgumentException when the id is missing or not valid in a NamespacedKey */
    public static NamespacedKey resolveItemModelKey(PackItem item) {
        String path = stripOptionalNamespace(item.getId());
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Pack item has no id: '" + item.getId() + "'");
        }
        return new NamespacedKey(resolveNamespace(item), path);
    }

    /** The key as {@code namespace:path}, or null when it cannot be resolved. */
    public static String resolveItemModelKeyString(PackItem item) {
        try {
            return item == null ? null : resolveItemModelKey(item).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** What the key is computed from, for error logs. */
    public static String describeModelKeyContext(PackItem item) {
        ItemPackData pack = item.getPack();
        return "Pack item id='" + item.getId() + "'"
                + ", material='" + item.getMaterial() + "'"
                + ", Pack.Model='" + (pack != null ? pack.getModel() : null) + "'"
                + ", Pack.Textures=" + (pack != null ? pack.getTextures() : null)
                + ", computed namespace='" + resolveNamespace(item) + "'"
                + ", computed path='" + stripOptionalNamespace(item.getId()) + "'"
                + " (allowed: a-z, 0-9, '.', '_', '-'; in the path also '/')";
    }

    public static String resolveNamespace(PackItem item) {
        ItemPackData pack = item.getPack();
        return pack == null ? resolveNamespace(item.getId(), null, null)
                : resolveNamespace(item.getId(), pack.getModel(), pack.getTextures());
    }

    /** Namespace of {@code id}, else of {@code model}, else of the first namespaced texture, else vortexpacks. */
    public static String resolveNamespace(String id, String model, List<String> textures) {
        // Folding the textures from the last to the first leaves the first namespaced one as fallback.
        String fallback = null;
        if (textures != null) {
            for (int i = textures.size() - 1; i >= 0; i--) {
                fallback = ArmorTexturePrefixUtil.deriveEquipmentNamespace(textures.get(i), null, fallback);
            }
        }
        return ArmorTexturePrefixUtil.deriveEquipmentNamespace(id, model, fallback);
    }

    /** {@code "myns:ruby"} gives {@code "ruby"}; an id without a colon (or null) is returned unchanged. */
    public static String stripOptionalNamespace(String id) {
        return id == null ? null : id.substring(id.indexOf(':') + 1);
    }

    /** The same rule with the furniture's id, Pack.Model and Pack.Texture; null when there is no valid key. */
    public static NamespacedKey resolveFurnitureItemModelKey(FurnitureImpl furniture) {
        BlockPackDataImpl pack = furniture.getPack();
        String path = stripOptionalNamespace(furniture.getId());
        if (pack == null || path == null || path.isEmpty()) {
            return null;
        }
        List<String> textures = pack.getTexture() != null && !pack.getTexture().isBlank() ? List.of(pack.getTexture()) : null;
        try {
            return new NamespacedKey(resolveNamespace(furniture.getId(), pack.getModel(), textures), path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
