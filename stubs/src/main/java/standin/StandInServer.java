// Stand-in host: the server (org.bukkit.Server implementation).
package standin;

import com.comphenix.protocol.ProtocolLibrary;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One world "world", players that join and quit, plug-ins loaded from plugin.yml, a tick-driven scheduler, a
 * command map and ProtocolLib's manager. The thread that starts it is the main thread.
 */
public final class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";

    private final File workDir;
    private final File pluginsFolder;
    private final Logger logger = StandInLogging.logger("");
    private final Thread mainThread = Thread.currentThread();
    private final List<WorldImpl> worlds = new ArrayList<>();
    private final List<PlayerImpl> online = new CopyOnWriteArrayList<>();
    private final SchedulerImpl scheduler = new SchedulerImpl(logger);
    private final CommandMapImpl commandMap = new CommandMapImpl();
    private final ConsoleSenderImpl console = new ConsoleSenderImpl();
    private final ProtocolManagerImpl protocolManager = new ProtocolManagerImpl(this);
    private final PluginManagerImpl pluginManager;
    private volatile boolean stopped;

    private StandInServer(File workDir) {
        this.workDir = workDir;
        this.pluginsFolder = new File(workDir, "plugins");
        this.pluginManager = new PluginManagerImpl(this);
    }

    // ---- life cycle ----

    /** Starts a server in workDir (stopping one still running). The calling thread becomes the main thread. */
    public static synchronized StandInServer start(File workDir) {
        if (Bukkit.getServer() instanceof StandInServer previous && !previous.stopped) {
            previous.logger.warning("A new stand-in server starts: stopping the previous one");
            previous.stop();
        }
        StandInServer server = new StandInServer(workDir.getAbsoluteFile());
        server.boot();
        return server;
    }

    private void boot() {
        pluginsFolder.mkdirs();
        writeBstatsConfig();
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(this);
        worlds.add(new WorldImpl("world"));
        installProtocolManager(protocolManager);
        try {
            // PacketType.Play.Server initialises once per JVM and needs Bukkit.getServer() at that moment.
            Class.forName("com.comphenix.protocol.PacketType$Play$Server", true, ProtocolLibrary.class.getClassLoader());
        } catch (Throwable t) {
            logger.log(Level.WARNING, "ProtocolLib's PacketType.Play.Server could not initialise", t);
        }
        logger.info("Stand-in server " + getVersion() + " started in " + workDir);
    }

    /** The stand-in sends no metrics (there is no network): bStats is switched off unless a config already exists. */
    private void writeBstatsConfig() {
        File config = new File(pluginsFolder, "bStats/config.yml");
        if (config.exists()) {
            return;
        }
        try {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), "enabled: false\n"
                    + "serverUuid: " + UUID.randomUUID() + "\n"
                    + "logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write " + config, e);
        }
    }

    private void installProtocolManager(ProtocolManagerImpl manager) {
        try {
            Field field = ProtocolLibrary.class.getDeclaredField("manager");
            field.setAccessible(true);
            field.set(null, manager);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            logger.log(Level.WARNING, "Could not install the ProtocolManager into ProtocolLibrary", e);
        }
    }

    /** Kicks every player, disables the plug-ins, ends the async pool and clears Bukkit's server. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        for (PlayerImpl player : online) {
            String name = player.getName();
            try {
                quit(name);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Error while disconnecting " + name, e);
            }
        }
        pluginManager.disablePlugins();
        scheduler.shutdown();
        protocolManager.close();
        installProtocolManager(null);
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        pluginManager.closeLoaders();
        stopped = true;
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        logger.info("Stand-in server stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- plug-ins ----

    /** Loads one plug-in (its jar or classes directory with plugin.yml) and calls onLoad; it is not enabled yet. */
    public JavaPlugin loadPlugin(File jarOrClassesDir) {
        return pluginManager.loadPlugin(jarOrClassesDir);
    }

    /** Calls onEnable; an error is logged and the plug-in disabled. */
    public void enablePlugin(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    public void disablePlugin(Plugin plugin) {
        pluginManager.disablePlugin(plugin);
    }

    /** Loads every *.jar of the folder (a bad one is logged and skipped), then enables them in dependency order. */
    public List<Plugin> loadPlugins(File pluginsDir) {
        File[] jars = pluginsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        List<JavaPlugin> loaded = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    loaded.add(pluginManager.loadPlugin(jar));
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
                }
            }
        }
        List<Plugin> result = new ArrayList<>();
        for (JavaPlugin plugin : pluginManager.dependencyOrder(loaded)) {
            enablePlugin(plugin);
            result.add(plugin);
        }
        return result;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public File getWorkDir() {
        return workDir;
    }

    /** Makes isPluginEnabled(name) true or false for a plug-in that is not loaded (PlaceholderAPI and ProtocolLib start true). */
    public void setExternalPluginEnabled(String name, boolean enabled) {
        pluginManager.setExternalPluginEnabled(name, enabled);
    }

    // ---- players ----

    public PlayerImpl join(String name) {
        return join(name, -1);
    }

    /** Connects a player (protocolVersion < 0 keeps PlayerImpl's default) and fires PlayerJoinEvent; an online name returns that player. */
    public PlayerImpl join(String name, int protocolVersion) {
        PlayerImpl existing = findOnline(name);
        if (existing != null) {
            return existing;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        WorldImpl world = worlds.get(0);
        PlayerImpl player = new PlayerImpl(name, uuid, world);
        if (protocolVersion >= 0) {
            player.setProtocolVersion(protocolVersion);
        }
        world.addEntity(player);
        online.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            logger.info(PlainTextComponentSerializer.plainText().serialize(event.joinMessage()));
        }
        return player;
    }

    /** Fires PlayerQuitEvent, then removes the player. */
    public void quit(String name) {
        PlayerImpl player = findOnline(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.quitMessage() != null) {
            logger.info(PlainTextComponentSerializer.plainText().serialize(event.quitMessage()));
        }
        online.remove(player);
        player.remove();
    }

    private PlayerImpl findOnline(String name) {
        if (name == null) {
            return null;
        }
        for (PlayerImpl player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // ---- ticks ----

    public void tick() {
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    /** Waits until submitted asynchronous tasks have finished. */
    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    /** Alternates awaitAsync() and tick() until no one-off task is left (at most maxTicks ticks). */
    public void settle(int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            scheduler.awaitAsync();
            if (!scheduler.hasPendingWork()) {
                return;
            }
            scheduler.tick();
        }
    }

    // ---- commands ----

    /** Runs a command line (a leading "/" is allowed); unknown commands and errors are reported to the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'",
                    e.getCause() != null ? e.getCause() : e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        try {
            List<String> result = commandMap.tabComplete(sender, commandLine);
            return result == null ? List.of() : result;
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Unhandled exception completing '" + commandLine + "'",
                    e.getCause() != null ? e.getCause() : e);
            return List.of();
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return dispatch(sender, commandLine);
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin-1.0 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public List<PlayerImpl> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int bestDelta = Integer.MAX_VALUE;
        for (PlayerImpl player : online) {
            String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.startsWith(prefix) && candidate.length() - prefix.length() < bestDelta) {
                found = player;
                bestDelta = candidate.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return findOnline(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginManagerImpl getPluginManager() {
        return pluginManager;
    }

    @Override
    public SchedulerImpl getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** The world "world" every player joins. */
    public WorldImpl getMainWorld() {
        return worlds.get(0);
    }

    @Override
    public World getWorld(String name) {
        for (WorldImpl world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (WorldImpl world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public File getWorldContainer() {
        return workDir;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (WorldImpl world : worlds) {
            Entity entity = world.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public CommandMapImpl getCommandMap() {
        return commandMap;
    }

    @Override
    public ConsoleSenderImpl getConsoleSender() {
        return console;
    }

    public ProtocolManagerImpl getProtocolManager() {
        return protocolManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String toString() {
        return "StandInServer[" + workDir + "]";
    }
}
