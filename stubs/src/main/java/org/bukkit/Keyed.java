// Stand-in for the Bukkit/Paper API (org.bukkit.Keyed): something identified by a NamespacedKey.
package org.bukkit;

public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.Key key() {
        return getKey();
    }
}
