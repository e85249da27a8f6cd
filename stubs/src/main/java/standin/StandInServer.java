// Stand-in host: the server (org.bukkit.Server implementation).
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

// One world, players, plug-ins, a tick-driven scheduler, a command map and ProtocolLib's manager.
public final class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";

    private final File workDir;
    private final File pluginsFolder;
    private final Logger logger = StandInLogging.logger("");
    private final Thread mainThread = Thread.currentThread();
    private final WorldImpl world = new WorldImpl("world");
    private final List<PlayerImpl> online = new CopyOnWriteArrayList<>();
    private final SchedulerImpl scheduler = new SchedulerImpl(logger);
    private final CommandMapImpl commandMap = new CommandMapImpl();
    private final ConsoleSenderImpl console = new ConsoleSenderImpl();
    private final ProtocolManagerImpl protocolManager = new ProtocolManagerImpl();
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
        Bukkit.setServer(this);
        installProtocolManager(protocolManager);
        PacketType.Play.Server.getInstance(); // initialises once per JVM and needs Bukkit.getServer() at that moment
        logger.info("Stand-in server " + getVersion() + " started in " + workDir);
    }

    /** bStats is switched off (no network) unless its config already exists. */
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Kicks every player, disables the plug-ins, ends the async pool and clears Bukkit's server. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        for (PlayerImpl player : online) {
            quit(player.getName());
        }
        pluginManager.disablePlugins();
        scheduler.shutdown();
        installProtocolManager(null);
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        pluginManager.closeLoaders();
        stopped = true;
        Bukkit.setServer(null);
        logger.info("Stand-in server stopped");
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

    /** Loads every *.jar of the folder (a bad one is logged and skipped), then enables them. */
    public List<Plugin> loadPlugins(File pluginsDir) {
        List<Plugin> loaded = new ArrayList<>();
        for (File jar : pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                loaded.add(pluginManager.loadPlugin(jar));
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        loaded.forEach(this::enablePlugin);
        return loaded;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    // ---- players ----

    public PlayerImpl join(String name) {
        return join(name, -1);
    }

    /** Connects a player (protocolVersion < 0: the default) and fires PlayerJoinEvent; an online name returns that player. */
    public PlayerImpl join(String name, int protocolVersion) {
        PlayerImpl existing = findOnline(name);
        if (existing != null) {
            return existing;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerImpl player = new PlayerImpl(name, uuid, world);
        if (protocolVersion >= 0) {
            player.setProtocolVersion(protocolVersion);
        }
        world.addEntity(player);
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires PlayerQuitEvent, then removes the player. */
    public void quit(String name) {
        PlayerImpl player = findOnline(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.remove();
    }

    private PlayerImpl findOnline(String name) {
        for (PlayerImpl player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // ---- ticks ----

    public void tick() {
        // Sync tasks run on the thread that calls this, so isPrimaryThread is false inside them
        // unless that is the thread that ran start; on a real server they always run on the main
        // thread.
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

    /** Runs a command line; unknown commands and errors are reported to the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return commandMap.tabComplete(sender, commandLine);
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
    public List<PlayerImpl> getOnlinePlayers() {
        // This is a snapshot: players who join or quit later do not show up in it, while the
        // server's own list is a live read-only view.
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
        // There is only this one world here; a default server also has its nether and end worlds.
        return List.of(world);
    }

    /** The world "world" every player joins. */
    public WorldImpl getMainWorld() {
        return world;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public File getWorldContainer() {
        return workDir;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return world.getEntity(uuid);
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
        // This is always false here, whereas a server reports its configured mode; join builds
        // offline-mode UUIDs from "OfflinePlayer:" and the name to match.
        return false;
    }
}
