// Stand-in for the Bukkit/Paper API (org.bukkit.Server): the running server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    File getWorldContainer();

    Entity getEntity(UUID uuid);

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    Logger getLogger();

    boolean isPrimaryThread();

    boolean getOnlineMode();
}
