// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationOptions).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /**
     * Ignores the configuration, which Bukkit keeps.
     */
    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
