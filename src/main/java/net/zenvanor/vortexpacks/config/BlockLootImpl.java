package net.zenvanor.vortexpacks.config;

import lombok.Data;

import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;
import net.zenvanor.vortexpacks.api.block.BlockLoot;

/**
 * One entry of a block's {@code Loots} section: keys {@code Item} (item id) and {@code Chance}.
 * The chance is a percentage (0-100) as written in the file; the Oraxen importer writes the Oraxen
 * probability times 100. Unlike furniture loot, it is returned as is, not divided by 100. A
 * missing {@code Chance} means 100 (always), as Oraxen's default probability of 1 is imported.
 */
@Data
@YamlItem
public class BlockLootImpl implements BlockLoot {

    @Key("Item")
    private String item;

    @Key("Chance")
    private double chance = 100.0;

}
