// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException).
package org.bukkit.configuration;

/**
 * Unlike Bukkit's own class, this stub has no no-argument constructor and no constructor taking
 * both a message and a cause.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
