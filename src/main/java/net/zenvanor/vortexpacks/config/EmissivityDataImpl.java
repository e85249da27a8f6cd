/*
 * Maps the Enabled and Type keys of one YAML section onto two fields, with Lombok @Data generating
 * their accessors; PackBuilder checks isEnabled to add glow rows.
 */
package net.zenvanor.vortexpacks.config;

import lombok.Data;

import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;
import net.zenvanor.vortexpacks.api.armor.EmissivityData;

/** The armor's {@code Emissivity} section. */
@Data
@YamlItem
public class EmissivityDataImpl implements EmissivityData {

    @Key("Enabled")
    private boolean enabled;

    @Key("Type")
    private String type;

}
