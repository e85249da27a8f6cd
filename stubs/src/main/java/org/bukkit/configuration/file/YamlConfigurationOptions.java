// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions): header and copy-defaults.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/**
 * Only header and copyDefaults exist here, without Bukkit's indent and width options.
 */
public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
