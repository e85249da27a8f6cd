package net.zenvanor.vortexpacks.hook;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.zenvanor.vortexpacks.api.armor.ArmorColor;
import net.zenvanor.vortexpacks.api.armor.ArmorManager;
import net.zenvanor.vortexpacks.api.armor.PackArmor;
import net.zenvanor.vortexpacks.api.block.BlockManager;
import net.zenvanor.vortexpacks.api.block.PackBlock;
import net.zenvanor.vortexpacks.api.furniture.Furniture;
import net.zenvanor.vortexpacks.api.furniture.FurnitureManager;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.FurnitureImpl;
import net.zenvanor.vortexpacks.config.PackBlockImpl;
import net.zenvanor.vortexpacks.config.PackItemImpl;
import net.zenvanor.vortexpacks.item.ItemModelKeyResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Cache for fast O(1) lookups of CustomItems by Namespaced Key.
 * Maps both custom_model_data and item_model to items.
 */
public class ItemModelCache {

    private static final Logger LOG = Logger.getLogger(ItemModelCache.class.getName());

    private final Map<NamespacedKey, PackItem> itemModelCache = new HashMap<>();
    private final Map<String, PackItem> materialModelDataCache = new HashMap<>(); // Key: "material:customModelData"

    private final Map<String, String> blockModelDataCache = new HashMap<>(); // Key: "material:customModelData" -> blockId

    /** Furniture item model key by material + int CMD; paired with {@link #furnitureCmdByItemModel}. */
    private final Map<String, NamespacedKey> furnitureItemModelByMaterialCmd = new HashMap<>();

    /** Furniture int CMD by furniture item model key. */
    private final Map<NamespacedKey, Integer> furnitureCmdByItemModel = new HashMap<>();

    /** Dyed leather: material + RGB → armor or item id (for packet-level item_model rewrite). */
    private final Map<String, String> materialColorToArmorIdCache = new HashMap<>();
    /**
     * Armor id to packed RGB. Filled only from the ArmorManager.
     */
    private final Map<String, Integer> armorIdToColorCache = new HashMap<>();
    
    /**
     * Build the cache from the map of all items.
     * This should be called whenever items are reloaded or updated.
     * 
     * @param allItems Map of item ID -> PackItem
     * @param blockManager Block manager for looking up block definitions
     */
    public void buildCache(Map<String, PackItem> allItems, BlockManager blockManager) {
        // The shorter overloads pass null for the managers they lack, and each null manager's
        // section is skipped.
        buildCache(allItems, blockManager, null, null);
    }

    /**
     * Build the cache from loaded items and blocks. Colored armors from the ArmorManager are included if
     * {@code armorManager} is non-null.
     */
    public void buildCache(Map<String, PackItem> allItems, BlockManager blockManager, ArmorManager armorManager) {
        buildCache(allItems, blockManager, armorManager, null);
    }

    /**
     * Full cache build: custom items, block materials per block, leather dyes, furniture item models.
     *
     * @param furnitureManager if non-null, furniture definitions are mapped as well
     */
    public void buildCache(Map<String, PackItem> allItems, BlockManager blockManager, ArmorManager armorManager,
                           FurnitureManager furnitureManager) {
        // Every map is cleared first, so a rebuild fully replaces the previous contents and
        // entries for removed definitions do not survive.
        itemModelCache.clear();
        materialModelDataCache.clear();
        blockModelDataCache.clear();
        furnitureItemModelByMaterialCmd.clear();
        furnitureCmdByItemModel.clear();
        materialColorToArmorIdCache.clear();
        armorIdToColorCache.clear();

        for (PackItem item : allItems.values()) {
            // Items without a pack are left out of every map.
            if (item.getPack() == null) {
                continue;
            }

            NamespacedKey modelKey = ItemModelKeyResolver.resolveItemModelKey(item);
            itemModelCache.put(modelKey, item);

            Integer cmd = PackItemImpl.resolveCustomModelData(item);
            if (cmd != null) {
                Material material = Material.matchMaterial(item.getMaterial());
                if (material != null) {
                    String cacheKey = buildMaterialModelDataKey(material, cmd);
                    // On a material+CMD collision, the item that comes later in allItems iteration
                    // wins. A warning is logged only when the ids differ.
                    PackItem displaced = materialModelDataCache.put(cacheKey, item);
                    if (displaced != null && !displaced.getId().equals(item.getId())) {
                        LOG.warning("[VortexPacks] Duplicate Custom Model Data: material " + material.name()
                                + " CMD " + cmd + " — cache had '" + displaced.getId() + "', overwritten by '" + item.getId() + "'");
                    }
                }
            }
        }
        
        // Build block model data cache
        if (blockManager != null) {
            for (PackBlock block : blockManager.getAllBlocks().values()) {
                if (block.getPack() == null) {
                    continue;
                }
                
                Integer cmd = PackBlockImpl.resolveCustomModelData(block);
                // Blocks with a missing or non-positive CMD are not mapped.
                if (cmd != null && cmd > 0) {
                    String materialName = block instanceof PackBlockImpl impl
                        ? impl.getBlockItemMaterialName()
                        : null;
                    // Blocks that are not PackBlockImpl, or that have no block item material, are
                    // keyed under NOTE_BLOCK.
                    if (materialName == null) {
                        materialName = "NOTE_BLOCK";
                    }
                    Material material = Material.matchMaterial(materialName);
                    if (material != null) {
                        String cacheKey = buildMaterialModelDataKey(material, cmd);
                        blockModelDataCache.put(cacheKey, block.getId());
                    }
                }
            }
        }
        
        // Colored leather pack items with a layer 1 texture: material + RGB → item id
        for (PackItem item : allItems.values()) {
            // Only pack items with a layer 1 texture, a color and a LEATHER_ material are indexed
            // by dye.
            if (item.getPack() != null
                    && item.getPack().getLayer1Texture() != null
                    && item instanceof PackItemImpl impl
                    && impl.getColor() != null) {
                String matName = item.getMaterial();
                if (matName == null || !matName.toUpperCase(Locale.ROOT).startsWith("LEATHER_")) {
                    continue;
                }
                Material material = Material.matchMaterial(matName);
                if (material == null) {
                    continue;
                }
                ArmorColor c = impl.getColor();
                // Packs RGB into 24 bits. Example: r=255, g=128, b=0 gives 0xFF8000 = 16744448.
                int rgb = (c.getR() << 16) | (c.getG() << 8) | c.getB();
                // The warning does not stop registration; the leggings are still mapped.
                if (material.name().endsWith("LEGGINGS") && item.getPack().getLayer2Texture() == null) {
                    LOG.warning("[VortexPacks] Leather leggings '" + item.getId()
                            + "' defines Layer 1 texture but no Layer 2 — worn leggings may be invisible or wrong.");
                }
                String colorKey = materialColorKey(material, rgb);
                // Among pack items sharing a dye key, the later one wins.
                String previousArmorId = materialColorToArmorIdCache.put(colorKey, item.getId());
                if (previousArmorId != null && !previousArmorId.equals(item.getId())) {
                    LOG.warning("[VortexPacks] Duplicate armor dye key " + colorKey + " — was '" + previousArmorId
                            + "', now '" + item.getId() + "' (last registration wins for packet rewrite).");
                }
            }
        }

        if (armorManager != null) {
            for (PackArmor armor : armorManager.getAllArmors().values()) {
                if (armor.getColor() == null) {
                    continue;
                }
                Material base = Material.matchMaterial(armor.getBaseItem());
                if (base == null) {
                    continue;
                }
                int rgb = (armor.getColor().getR() << 16) | (armor.getColor().getG() << 8) | armor.getColor().getB();
                // Stored even when no piece material resolves for this armor.
                armorIdToColorCache.put(armor.getId(), rgb);
                // One entry per piece material derived from the base item. Pieces whose material
                // does not exist are skipped.
                for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
                    Material pieceMat = pieceMaterialFromArmorBase(base, piece);
                    if (pieceMat == null) {
                        continue;
                    }
                    // putIfAbsent runs after the pack items are indexed, so a pack item always
                    // keeps its dye key over an armor. Among armors, the first in iteration wins.
                    materialColorToArmorIdCache.putIfAbsent(materialColorKey(pieceMat, rgb), armor.getId());
                }
            }
        }

        if (furnitureManager != null) {
            for (Furniture furniture : furnitureManager.getAllFurnitures().values()) {
                if (!(furniture instanceof FurnitureImpl impl) || impl.getPack() == null) {
                    continue;
                }
                int cmd = impl.getPack().getCustomModelData();
                // Furniture with a CMD of zero or less is not mapped.
                if (cmd <= 0) {
                    continue;
                }
                Material material = Material.matchMaterial(impl.getMaterial());
                // An unknown furniture material is keyed under PAPER.
                if (material == null) {
                    material = Material.PAPER;
                }
                NamespacedKey modelKey = ItemModelKeyResolver.resolveFurnitureItemModelKey(impl);
                if (modelKey == null) {
                    continue;
                }
                String cacheKey = buildMaterialModelDataKey(material, cmd);
                // Both maps are written together. An item model key shared by two furnitures keeps
                // the last CMD.
                furnitureItemModelByMaterialCmd.put(cacheKey, modelKey);
                furnitureCmdByItemModel.put(modelKey, cmd);
            }
        }
    }

    private static String materialColorKey(Material material, int rgb) {
        // The mask keeps only the low 24 bits, so bits above RGB are ignored. The key uses the
        // uppercase material name, e.g. "LEATHER_BOOTS:16744448".
        return material.name() + ":" + (rgb & 0xFFFFFF);
    }

    private static Material pieceMaterialFromArmorBase(Material baseMaterial, String piece) {
        String baseName = baseMaterial.name();
        // Takes the text before the first underscore: LEATHER_CHESTPLATE gives LEATHER, then
        // LEATHER_HELMET, LEATHER_LEGGINGS and so on. A prefix with no matching piece material
        // yields null, because matchMaterial returns null for unknown names.
        String armorType = baseName.split("_")[0];
        return switch (piece.toLowerCase(Locale.ROOT)) {
            case "helmet" -> Material.matchMaterial(armorType + "_HELMET");
            case "chestplate" -> Material.matchMaterial(armorType + "_CHESTPLATE");
            case "leggings" -> Material.matchMaterial(armorType + "_LEGGINGS");
            case "boots" -> Material.matchMaterial(armorType + "_BOOTS");
            default -> null;
        };
    }

    /**
     * Returns null for a null material or an unmapped material and color. Example: 0xFFFF8000 is
     * looked up as 0xFF8000.
     */
    public String getArmorIdByMaterialAndColor(Material material, int rgb) {
        if (material == null) {
            return null;
        }
        return materialColorToArmorIdCache.get(materialColorKey(material, rgb & 0xFFFFFF));
    }

    public Integer getColorByArmorId(String armorId) {
        return armorIdToColorCache.get(armorId);
    }
    
    /**
     * Look up a PackItem by its Namespaced Key (item_model).
     *
     * @param itemModel The namespaced key
     * @return The PackItem, or null if not found
     */
    public PackItem getByItemModel(NamespacedKey itemModel) {
        return itemModelCache.get(itemModel);
    }
    
    /**
     * Look up a PackItem by material and custom model data.
     * 
     * @param material The material (e.g., PAPER)
     * @param customModelData The custom model data value
     * @return The PackItem, or null if not found
     */
    public PackItem getByMaterialAndModelData(Material material, int customModelData) {
        String cacheKey = buildMaterialModelDataKey(material, customModelData);
        return materialModelDataCache.get(cacheKey);
    }

    /**
     * Block id for a block item material with Custom Model Data, or null if not found.
     */
    public String getBlockIdByMaterialAndModelData(Material material, int customModelData) {
        String cacheKey = buildMaterialModelDataKey(material, customModelData);
        return blockModelDataCache.get(cacheKey);
    }

    /**
     * Furniture item model key for a furniture material + Custom Model Data, or null if not found.
     */
    public NamespacedKey getFurnitureItemModelByMaterialAndModelData(Material material, int customModelData) {
        return furnitureItemModelByMaterialCmd.get(buildMaterialModelDataKey(material, customModelData));
    }

    /**
     * Pack CMD for a furniture item model key, or null if not found.
     */
    public Integer getFurnitureCmdByItemModel(NamespacedKey itemModel) {
        return furnitureCmdByItemModel.get(itemModel);
    }
    
    /**
     * Build a material:customModelData key for the map.
     */
    private String buildMaterialModelDataKey(Material material, int customModelData) {
        // The material name is lowercased here, while the dye keys keep it uppercase, so the two
        // key formats never mix. Example: PAPER with CMD 1001 gives "paper:1001".
        return material.name().toLowerCase() + ":" + customModelData;
    }
    
    /**
     * Clear the cache.
     */
    public void clear() {
        itemModelCache.clear();
        materialModelDataCache.clear();
        blockModelDataCache.clear();
        furnitureItemModelByMaterialCmd.clear();
        furnitureCmdByItemModel.clear();
        materialColorToArmorIdCache.clear();
        armorIdToColorCache.clear();
    }
    
    /**
     * Get the number of items in the item_model cache.
     */
    public int getItemModelCacheSize() {
        return itemModelCache.size();
    }
    
    /**
     * Get the number of entries in the material+modelData cache (includes block entries).
     */
    public int getMaterialModelDataCacheSize() {
        // Counts both item and block entries, so this is not the item count alone.
        return materialModelDataCache.size() + blockModelDataCache.size();
    }
}
