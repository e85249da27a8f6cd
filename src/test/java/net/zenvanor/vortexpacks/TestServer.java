package net.zenvanor.vortexpacks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.PlayerImpl;
import standin.StandInServer;

/**
 * Starts the stand-in server in a folder, writes the given files into the plug-in's data folder and enables
 * the plug-in from target/classes, as the server does with the jar.
 */
public final class TestServer implements AutoCloseable {

    public final StandInServer server;
    public final VortexPacks plugin;
    public final File dataFolder;
    public final List<String> log = new CopyOnWriteArrayList<>();

    private TestServer(StandInServer server, VortexPacks plugin, File dataFolder) {
        this.server = server;
        this.plugin = plugin;
        this.dataFolder = dataFolder;
    }

    /** Files are given as path (relative to the data folder) to text. */
    public static TestServer start(Path dir, Map<String, String> files) throws IOException {
        StandInServer server = StandInServer.start(dir.toFile());
        File dataFolder = new File(server.getPluginsFolder(), "VortexPacks");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = dataFolder.toPath().resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue(), StandardCharsets.UTF_8);
        }
        JavaPlugin loaded = server.loadPlugin(new File("target/classes"));
        TestServer test = new TestServer(server, (VortexPacks) loaded, dataFolder);
        loaded.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                test.log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.enablePlugin(loaded);
        return test;
    }

    /** Content files with pack management off, so no pack work runs in the background. */
    public static TestServer startWithoutPacks(Path dir, Map<String, String> files) throws IOException {
        Map<String, String> all = new java.util.HashMap<>(files);
        all.putIfAbsent("config.yml", "Settings:\n  Enable Pack Management: false\n");
        return start(dir, all);
    }

    public PlayerImpl join(String name) {
        return server.join(name);
    }

    /** Runs a command line and returns the messages the sender got from it. */
    public List<String> run(CommandSender sender, String commandLine) {
        int before = messages(sender).size();
        server.dispatch(sender, commandLine);
        server.settle(5);
        // Read again: PlayerImpl.getMessages() returns a copy.
        List<String> messages = messages(sender);
        return List.copyOf(messages.subList(before, messages.size()));
    }

    private List<String> messages(CommandSender sender) {
        return sender instanceof PlayerImpl player ? player.getMessages() : server.getConsoleSender().getMessages();
    }

    public List<String> console(String commandLine) {
        return run(server.getConsoleSender(), commandLine);
    }

    /** Waits until every background pack workflow that was started has ended, then runs their apply tasks. */
    public void awaitPackWorkflow() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (count("Full pack workflow completed") + count("Error during pack workflow") < count("Initializing full pack workflow")) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("pack workflow did not finish");
            }
            Thread.sleep(50);
        }
        server.settle(5);
    }

    private long count(String prefix) {
        return log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** The non-empty stacks of a player's inventory, in slot order. */
    public static List<ItemStack> contents(PlayerImpl player) {
        List<ItemStack> stacks = new java.util.ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** The text the plug-in stored under {@code vortexpacks:<key>} on an item. */
    public static String pdc(ItemStack stack, String key) {
        return stack.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("vortexpacks", key), PersistentDataType.STRING);
    }

    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** The classes of the listeners registered for the plug-in. */
    public Set<Class<?>> listeners() {
        return HandlerList.getHandlerLists().stream()
                .flatMap(list -> Arrays.stream(list.getRegisteredListeners()))
                .filter(registered -> registered.getPlugin() == plugin)
                .<Class<?>>map(registered -> registered.getListener().getClass())
                .collect(Collectors.toSet());
    }

    public boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws Exception {
        awaitPackWorkflow();
        server.stop();
    }
}
