package net.zenvanor.vortexpacks.config;

import lombok.Data;

import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;
import net.zenvanor.vortexpacks.api.armor.EmissivityData;

/**
 * Emissive light settings bound from the armor's {@code Emissivity} section: keys {@code Enabled}
 * and {@code Type}. Missing keys leave Java defaults: disabled, no type.
 */
@Data
@YamlItem
public class EmissivityDataImpl implements EmissivityData {

    @Key("Enabled")
    private boolean enabled;

    @Key("Type")
    private String type;

}
