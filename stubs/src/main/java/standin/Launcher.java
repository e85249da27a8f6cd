// Stand-in host: the launcher (main class of the server jar).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

// Starts a StandInServer in the working folder (or args[0]), enables plugins/*.jar, then ticks every 50 ms and runs
// console lines read from standard input.
public final class Launcher {
    private static final String EOF = "\u0000EOF";
    private static final long TICK_MS = 50;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        File workDir = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        StandInServer server = StandInServer.start(workDir);
        server.loadPlugins(server.getPluginsFolder());
        System.out.println("Ready. Console commands: <command>, join <name> [protocol], quit <name>, as <name> <command>,"
                + " inventory <name>, tick <n>, stop");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            } finally {
                lines.add(EOF);
            }
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + TICK_MS;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == EOF || line != null && !handle(server, line.trim())) {
                break;
            }
            if (System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick = System.currentTimeMillis() + TICK_MS;
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false after "stop". */
    private static boolean handle(StandInServer server, String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0].toLowerCase()) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    Player player = words.length > 2 ? server.join(words[1], Integer.parseInt(words[2])) : server.join(words[1]);
                    System.out.println(player.getName() + " is online (" + player.getUniqueId() + ")");
                }
                case "quit" -> server.quit(words[1]);
                case "as" -> server.dispatch(online(server, words[1]), line.split("\\s+", 3)[2]);
                case "inventory" -> printInventory(online(server, words[1]));
                case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                default -> server.dispatch(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
        return true;
    }

    private static Player online(StandInServer server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private static void printInventory(Player player) {
        System.out.println("Inventory of " + player.getName() + ":");
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null) {
                continue;
            }
            String text = "  slot " + slot + " | " + item.getType().name() + " | x" + item.getAmount();
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text += " | name=" + PlainTextComponentSerializer.plainText().serialize(meta.displayName());
            }
            if (meta.hasCustomModelData()) {
                text += " | custom_model_data=" + meta.getCustomModelData();
            }
            if (meta.getItemModel() != null) {
                text += " | item_model=" + meta.getItemModel().asString();
            }
            if (!meta.getPersistentDataContainer().isEmpty()) {
                text += " | pdc=" + meta.getPersistentDataContainer().getKeys().stream().map(NamespacedKey::asString)
                        .collect(Collectors.joining(","));
            }
            System.out.println(text);
        }
    }
}
