package net.zenvanor.vortexpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvanor.vortexpacks.block.BlockListener;
import net.zenvanor.vortexpacks.block.CreativePickBlockListener;
import net.zenvanor.vortexpacks.block.NoteBlockInteractionListener;
import net.zenvanor.vortexpacks.core.command.CommandHandler;
import net.zenvanor.vortexpacks.furniture.FurnitureListener;
import net.zenvanor.vortexpacks.hook.ItemModelPacketListener;
import net.zenvanor.vortexpacks.pack.PackJoinListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The plug-in enables on the stand-in server from an empty data folder. */
class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void enablesRegistersItsCommandAndListenersAndWritesItsFiles() throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            assertTrue(test.plugin.isEnabled());

            assertInstanceOf(CommandHandler.class, test.server.getCommandMap().getCommand("vortexpacks"));
            assertSame(test.server.getCommandMap().getCommand("vortexpacks"), test.server.getCommandMap().getCommand("vp"));

            // The default (mechanics on) registers the mechanics listeners too.
            assertTrue(test.listeners().containsAll(Set.of(ItemModelPacketListener.class, PackJoinListener.class, BlockListener.class,
                    NoteBlockInteractionListener.class, CreativePickBlockListener.class, FurnitureListener.class)), test.listeners()::toString);
            assertTrue(test.server.getProtocolManager().getPacketListeners().contains(test.plugin.getItemModelPacketHook()));

            // config.yml gets every setting's default with its comments.
            Path config = test.dataFolder.toPath().resolve("config.yml");
            assertTrue(Files.readString(config, StandardCharsets.UTF_8).contains("Enable Pack Management: true"));
            List<String> lines = Files.readAllLines(config);
            @SuppressWarnings("unchecked")
            Map<String, Object> settings = (Map<String, Object>) new Yaml().<Map<String, Object>>load(Files.readString(config)).get("Settings");
            assertEquals(17, settings.size(), settings.keySet().toString());
            assertEquals("Packs", settings.get("Pack Directory"));
            assertEquals(List.of("1.18.2", "1.21.1", "1.21.2", "1.21.4", "1.21.6", "1.21.9", "1.21.11"), settings.get("Version Branches"));
            int key = lines.indexOf("  Enable Mechanics: true");
            assertTrue(lines.get(key - 1).trim().startsWith("# Disable this if you only want to use the plugin for resource pack generation"), lines.toString());
            assertTrue(lines.get(key - 2).trim().startsWith("# If enabled, the plugin will handle custom block logic"));

            String shifts = Files.readString(test.dataFolder.toPath().resolve("Glyphs/shifts.yml"), StandardCharsets.UTF_8);
            assertTrue(shifts.contains("shift_1024:") && shifts.contains("neg_shift_1024:"), shifts);
        }
    }
}
