/*
 * Starts one shared server from a single glyph file in which heart and heart_copy claim the same
 * character and star has none, then checks what the glyph manager assigned and what it wrote back
 * to disk. The server starts once before all tests and closes after them, so both tests see the
 * same loaded glyphs and the same files. Expected characters are read from the live manager
 * instead of written as literals, so they follow whatever the plug-in assigned. The second test
 * resolves placeholders through PlaceholderAPI on behalf of a joined player.
 */
package net.zenvanor.vortexpacks.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.zenvanor.vortexpacks.TestServer;
import net.zenvanor.vortexpacks.api.VortexPacksApi;
import net.zenvanor.vortexpacks.api.glyph.PackGlyph;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlayerImpl;

/** Glyph characters assigned at enable and written back, and the glyph placeholders filled through PlaceholderAPI. */
class GlyphExpansionTest {

    static final Map<String, String> CONTENT = Map.of(
            "Glyphs/icons.yml", """
                    heart:
                      Character: "\\uE100"
                      Texture: vortexpacks:glyph/heart
                    heart_copy:
                      Character: "\\uE100"
                      Texture: vortexpacks:glyph/heart
                    star:
                      Texture: vortexpacks:glyph/star
                    """);

    @TempDir
    static Path dir;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.startWithoutPacks(dir, CONTENT);
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * Reads the character the manager holds now, so assertions compare against what was assigned
     * at enable rather than against a fixed code point.
     */
    static String character(String glyphId) {
        return VortexPacksApi.getGlyphManager().getById(glyphId).getCharacter();
    }

    @Test
    void missingAndDuplicateCharactersAreAssignedFromThePrivateUseAreaAndWrittenBack() {
        // The 22 comes from the powers of two 1, 2, 4 … 1024, which are eleven values for each of
        // the two directions.
        Map<String, PackGlyph> glyphs = VortexPacksApi.getGlyphManager().getAllGlyphs();
        // Three of ours plus shift_1..1024 and neg_shift_1..1024 from the saved Glyphs/shifts.yml.
        assertEquals(3 + 22, glyphs.size());
        // Every glyph, shifts included, must be one UTF-16 char inside U+E000..U+F8FF and distinct
        // from all others; the set's add returns false on a repeat and the message names the glyph
        // that collides.
        Set<String> seen = new HashSet<>();
        for (PackGlyph glyph : glyphs.values()) {
            String c = glyph.getCharacter();
            assertEquals(1, c.length(), glyph.getId());
            assertTrue(c.charAt(0) >= 0xE000 && c.charAt(0) <= 0xF8FF, glyph.getId());
            assertTrue(seen.add(c), "shared character " + glyph.getId());
        }
        // The first holder of a character keeps it; the later duplicate gets a new one.
        assertEquals("\uE100", character("heart"));
        assertNotEquals("\uE100", character("heart_copy"));

        // Reloads the file from disk rather than asking the manager, so this proves the assigned
        // characters were saved, heart kept its value and star's Texture survived the rewrite.
        YamlConfiguration icons = YamlConfiguration.loadConfiguration(new File(test.dataFolder, "Glyphs/icons.yml"));
        assertEquals("\uE100", icons.getString("heart.Character"));
        assertEquals(character("heart_copy"), icons.getString("heart_copy.Character"));
        assertEquals(character("star"), icons.getString("star.Character"));
        assertEquals("vortexpacks:glyph/star", icons.getString("star.Texture"));
        YamlConfiguration shifts = YamlConfiguration.loadConfiguration(new File(test.dataFolder, "Glyphs/shifts.yml"));
        assertEquals(character("shift_8"), shifts.getString("shift_8.Character"));
        assertEquals(character("neg_shift_1024"), shifts.getString("neg_shift_1024.Character"));
    }

    @Test
    void placeholdersGiveGlyphCharactersAndShiftsBuiltFromPowersOfTwo() {
        PlayerImpl fay = test.join("Fay");

        assertEquals(character("heart") + " " + character("star"),
                PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_glyph_heart% %vortexpacks_glyph_star%"));
        // Shift amounts are split into powers of two, largest first: 13 = 8 + 4 + 1.
        assertEquals(character("shift_8") + character("shift_4") + character("shift_1"),
                PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_shift_13%"));
        // 1024 is the largest shift glyph, so 2050 repeats it: 1024 + 1024 + 2.
        assertEquals(character("shift_1024") + character("shift_1024") + character("shift_2"),
                PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_shift_2050%"));
        // A negative amount is built from neg_shift glyphs in the same largest-first order: -3
        // becomes 2 then 1.
        assertEquals(character("neg_shift_2") + character("neg_shift_1"),
                PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_shift_-3%"));
        assertEquals(character("neg_shift_4"), PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_neg_shift_4%"));
        // Zero needs no shift, so this placeholder resolves to the empty string instead of staying
        // as written.
        assertEquals("", PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_shift_0%"));

        // Unknown glyphs, bad numbers and other params are left as written.
        assertEquals("%vortexpacks_glyph_moon% %vortexpacks_shift_far% %vortexpacks_other%",
                PlaceholderAPI.setPlaceholders(fay, "%vortexpacks_glyph_moon% %vortexpacks_shift_far% %vortexpacks_other%"));
    }
}
