// Stand-in for the Bukkit API (org.bukkit.configuration.Configuration): a root section with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();

    ConfigurationOptions options();
}
