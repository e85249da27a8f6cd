/*
 * Allocates custom model data numbers for each Bukkit material, keeping every claimed number in an
 * in-memory map of sets. Each assignModelDataIfMissing overload either registers the value an
 * item, block or furniture entry already has, or takes the lowest free number and registers that.
 * As a result, entries processed earlier claim the low numbers. verifyModelDatas separately
 * rereads configured values and warns about repeats within a material, and clear resets every
 * allocation.
 */
package net.zenvanor.vortexpacks.assignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;
import net.zenvanor.vortexpacks.api.block.PackBlock;
import net.zenvanor.vortexpacks.api.furniture.Furniture;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.BlockPackDataImpl;
import net.zenvanor.vortexpacks.config.FurnitureImpl;
import net.zenvanor.vortexpacks.config.PackBlockImpl;
import net.zenvanor.vortexpacks.config.PackItemImpl;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Component
public class ModelDataManager {

    /**
     * Values enter only through registerModelData and leave only through clear.
     */
    private final Map<Material, Set<Integer>> usedModelDatas = new HashMap<>();

    /**
     * Returns the smallest positive integer not registered for the material, without reserving it,
     * so callers must register the result before asking again. Walking the sorted values, {1,2,4}
     * gives 3, {2,3} gives 1 and {1,2,3} gives 4. Math.max keeps zero or negative entries from
     * lowering expected, so {-1,0,1} gives 2.
     */
    public int getNextAvailableModelData(Material material) {
        Set<Integer> used = usedModelDatas.getOrDefault(material, new HashSet<>());
        if (used.isEmpty()) return 1;
        
        List<Integer> sorted = new ArrayList<>(used);
        Collections.sort(sorted);
        
        int expected = 1;
        for (int val : sorted) {
            if (val > expected) return expected;
            expected = Math.max(expected, val + 1);
        }
        return expected;
    }

    public void assignModelDataIfMissing(PackItemImpl item) {
        item.migrateLegacyIfNeeded();
        ItemStack stack = item.getItem();
        if (stack == null || stack.getType() == Material.AIR) return;

        Material material = stack.getType();
        var meta = stack.getItemMeta();
        if (meta == null) return;

        // Any value present counts as existing here, zero included, whereas the block overload
        // treats zero or less as missing.
        Integer existingModelData = null;
        if (meta.hasCustomModelData()) {
            existingModelData = meta.getCustomModelData();
        }

        if (existingModelData == null) {
            int nextAvailable = getNextAvailableModelData(material);
            meta.setCustomModelData(nextAvailable);
            // getItemMeta returns a copy, so the new value reaches the stack only after the meta
            // is set back.
            stack.setItemMeta(meta);
            registerModelData(material, nextAvailable);
            // Only this overload makes a save call, through the global ConfigurationContainer when
            // one exists.
            saveItem(item);
        } else {
            registerModelData(material, existingModelData);
        }
    }

    private void saveItem(PackItemImpl item) {
        ConfigurationContainer container = ConfigurationContainer.getInstance();
        if (container != null) {
            container.saveItemObject(item);
        }
    }

    public void assignModelDataIfMissing(PackBlockImpl block) {
        block.migrateLegacyIfNeeded();
        // The pack is created before the item check, so a block without a usable item still ends
        // up with a non-null pack.
        if (block.getPack() == null) {
            block.setPack(new BlockPackDataImpl());
        }
        ItemStack stack = block.getItem();
        if (stack == null || stack.getType() == Material.AIR) return;

        Material material = stack.getType();
        var meta = stack.getItemMeta();
        if (meta == null) return;

        int existingModelData = meta.hasCustomModelData() ? meta.getCustomModelData() : 0;

        if (existingModelData <= 0) {
            int nextAvailable = getNextAvailableModelData(material);
            meta.setCustomModelData(nextAvailable);
            stack.setItemMeta(meta);
            registerModelData(material, nextAvailable);
        } else {
            registerModelData(material, existingModelData);
        }
    }

    public void assignModelDataIfMissing(FurnitureImpl furniture) {
        if (furniture.getPack() == null) {
            furniture.setPack(new BlockPackDataImpl());
        }
        int existingModelData = furniture.getPack().getCustomModelData();
        String materialName = furniture.getMaterial();
        // A null or unrecognised material name falls back to PAPER, so the lookup below always has
        // a material.
        if (materialName == null) materialName = "PAPER";
        Material material = Material.matchMaterial(materialName);
        if (material == null) material = Material.PAPER;

        if (existingModelData <= 0) {
            int nextAvailable = getNextAvailableModelData(material);
            // The number is registered even when the pack is not a BlockPackDataImpl; in that case
            // it is reserved but never stored on the furniture.
            if (furniture.getPack() instanceof BlockPackDataImpl blockPack) {
                blockPack.setCustomModelData(nextAvailable);
            }
            registerModelData(material, nextAvailable);
        } else {
            registerModelData(material, existingModelData);
        }
    }

    /**
     * Prints one warning per material whose entries share a value, without naming the entries. For
     * example, ids a→5, b→5 and c→6 make three entries with two distinct values, which triggers
     * the warning.
     */
    public void verifyModelDatas(Map<String, ?> objects) {
        // Per material: object id -> model data, so duplicate model datas show up as fewer distinct values
        Map<Material, Map<String, Integer>> conflicts = new HashMap<>();
        for (var entry : objects.entrySet()) {
            Object obj = entry.getValue();
            Material material;
            int modelData;

            if (obj instanceof PackItem item) {
                if (!(item instanceof PackItemImpl impl)) continue;
                Integer cmd = impl.resolveCustomModelData();
                if (cmd == null) continue;
                material = Material.matchMaterial(impl.getMaterial());
                modelData = cmd;
            } else if (obj instanceof PackBlock block) {
                if (!(block instanceof PackBlockImpl impl)) continue;
                Integer cmd = impl.resolveCustomModelData();
                if (cmd == null) continue;
                material = Material.matchMaterial(impl.getBlockItemMaterialName());
                if (material == null) continue;
                modelData = cmd;
            } else if (obj instanceof Furniture furniture) {
                if (furniture.getMechanics() == null) continue;
                material = Material.matchMaterial(furniture instanceof FurnitureImpl impl ? impl.getMaterial() : "PAPER");
                // Furniture that is not a FurnitureImpl, or has no pack, counts as 0, so two such
                // pieces on one material are reported as duplicates.
                modelData = furniture instanceof FurnitureImpl impl && impl.getPack() != null ? impl.getPack().getCustomModelData() : 0;
            } else {
                continue;
            }

            // Item names that match no Bukkit material are skipped here rather than in the item
            // branch.
            if (material == null) continue;
            conflicts.computeIfAbsent(material, k -> new HashMap<>()).put(entry.getKey(), modelData);
        }

        for (var materialEntry : conflicts.entrySet()) {
            Map<String, Integer> modelDataMap = materialEntry.getValue();
            if (modelDataMap.size() != new HashSet<>(modelDataMap.values()).size()) {
                System.err.println("Warning: Duplicate model datas found for material " + materialEntry.getKey());
            }
        }
    }

    public void registerModelData(Material material, int modelData) {
        usedModelDatas.computeIfAbsent(material, k -> new HashSet<>()).add(modelData);
    }

    /**
     * After clearing, allocation restarts at 1 for every material, so values of entries still in
     * use must be registered again to avoid reuse.
     */
    public void clear() {
        usedModelDatas.clear();
    }
}
