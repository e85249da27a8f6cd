// Stand-in for the Paper API (org.bukkit.entity.Player): a connected player (no network behind it).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Only a few of Paper's Player methods are declared.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    @Override
    UUID getUniqueId();

    boolean isSneaking();

    void playSound(Location location, String sound, float volume, float pitch);

    void setResourcePack(UUID id, String url, byte[] hash, Component prompt, boolean force);

    InetSocketAddress getAddress();
}
