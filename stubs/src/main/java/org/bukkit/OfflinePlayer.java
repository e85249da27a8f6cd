// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): the members the plug-in and ProtocolLib call.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isBanned();

    boolean isWhitelisted();

    boolean isOp();
}
