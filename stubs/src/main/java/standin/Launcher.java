// Stand-in host: the launcher (main class of the server jar).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starts a StandInServer in the working folder (or args[0]), loads and enables plugins/*.jar, then ticks every 50
 * ms and runs console lines read from standard input.
 */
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
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("Console input failed: " + e);
            }
            lines.add(EOF);
        }, "StandIn Console Reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + TICK_MS;
        boolean running = true;
        while (running) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.equals(EOF)) {
                    System.out.println("End of console input: stopping");
                    running = false;
                } else {
                    running = handle(server, line.trim());
                }
            }
            if (running && System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick += TICK_MS;
                if (nextTick < System.currentTimeMillis()) {
                    nextTick = System.currentTimeMillis() + TICK_MS;
                }
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false after "stop". */
    static boolean handle(StandInServer server, String line) {
        if (line.isEmpty()) {
            return true;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0].toLowerCase()) {
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    requireArgs(words, 2, "join <name> [protocol]");
                    Player player = words.length > 2 ? server.join(words[1], Integer.parseInt(words[2])) : server.join(words[1]);
                    System.out.println(player.getName() + " is online (" + player.getUniqueId() + ")");
                }
                case "quit" -> {
                    requireArgs(words, 2, "quit <name>");
                    server.quit(words[1]);
                }
                case "as" -> {
                    requireArgs(words, 3, "as <name> <command>");
                    Player player = server.getPlayerExact(words[1]);
                    if (player == null) {
                        System.out.println("No player named " + words[1] + " is online");
                    } else {
                        String command = line.split("\\s+", 3)[2];
                        server.dispatch(player, command);
                    }
                }
                case "inventory" -> {
                    requireArgs(words, 2, "inventory <name>");
                    Player player = server.getPlayerExact(words[1]);
                    if (player == null) {
                        System.out.println("No player named " + words[1] + " is online");
                    } else {
                        printInventory(player);
                    }
                }
                case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                default -> server.dispatch(server.getConsoleSender(), line);
            }
        } catch (IllegalArgumentException e) {
            System.out.println("Error: " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    private static void requireArgs(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }

    private static void printInventory(Player player) {
        System.out.println("Inventory of " + player.getName() + ":");
        int shown = 0;
        for (int slot = 0; slot <= 40; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            shown++;
            List<String> parts = new ArrayList<>();
            parts.add("slot " + slot);
            parts.add(item.getType().name());
            parts.add("x" + item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                describe(parts, "name", () -> meta.hasDisplayName()
                        ? PlainTextComponentSerializer.plainText().serialize(meta.displayName()) : null);
                describe(parts, "custom_model_data", () -> meta.hasCustomModelData() ? String.valueOf(meta.getCustomModelData()) : null);
                describe(parts, "item_model", () -> {
                    NamespacedKey model = meta.getItemModel();
                    return model == null ? null : model.asString();
                });
                describe(parts, "pdc", () -> {
                    List<String> keys = new ArrayList<>();
                    for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
                        keys.add(key.asString());
                    }
                    return keys.isEmpty() ? null : String.join(",", keys);
                });
            }
            System.out.println("  " + String.join(" | ", parts));
        }
        if (shown == 0) {
            System.out.println("  (empty)");
        }
    }

    private static void describe(List<String> parts, String label, java.util.function.Supplier<String> value) {
        try {
            String text = value.get();
            if (text != null) {
                parts.add(label + "=" + text);
            }
        } catch (RuntimeException e) {
            parts.add(label + "=<" + e.getClass().getSimpleName() + ">");
        }
    }
}
