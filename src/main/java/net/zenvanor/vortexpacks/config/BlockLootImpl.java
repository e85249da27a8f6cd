package net.zenvanor.vortexpacks.config;

import lombok.Data;

import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;
import net.zenvanor.vortexpacks.api.block.BlockLoot;

/** One entry of a block's {@code Loots} section; {@code Chance} is a percentage as the importer writes it (default 100). */
@Data
@YamlItem
public class BlockLootImpl implements BlockLoot {

    @Key("Item")
    private String item;

    @Key("Chance")
    private double chance = 100.0;

}
