/*
 * Gives glyphs a character when theirs is missing or already reserved, tracks every accepted
 * character in one shared GlyphUnicodeAssigner, and writes newly chosen characters back to
 * storage. assignSymbolIfMissing drives the flow. A missing or conflicting character goes through
 * assignNewCharacter, which takes the next code from the assigner, logs it and passes the glyph to
 * saveGlyph. saveGlyph first tries a VInject directory found by reflection, then edits a matching
 * YAML section under the plugin's Glyphs folder. registerSymbol and clear seed or reset the
 * reserved set, while verifySymbols only reports repeats.
 */
package net.zenvanor.vortexpacks.assignment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vortexpacks.VortexPacks;
import net.zenvanor.vortexpacks.api.glyph.PackGlyph;
import net.zenvanor.vortexpacks.config.PackGlyphImpl;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;
import net.zenvanor.vortexpacks.glyph.GlyphUnicodeAssigner;

import org.bukkit.configuration.file.YamlConfiguration;

@Component
public class GlyphSymbolManager {

    @Inject
    private VortexPacksConfig config;

    @Inject
    private VortexPacks plugin;

    /**
     * Reservations build up across calls until clear() runs, so the order in which glyphs are
     * processed decides which glyph keeps a contested character.
     */
    private final GlyphUnicodeAssigner assigner = new GlyphUnicodeAssigner();

    /**
     * Covers three cases: a null or blank character, one the assigner already holds, and a free
     * one. With automatic codes disabled, a missing character stays empty and a conflicting one is
     * kept, with a severe log entry.
     */
    public void assignSymbolIfMissing(PackGlyphImpl glyph) {
        if (isCharacterMissing(glyph.getCharacter())) {
            if (isAutomaticGlyphCodeDisabled()) {
                return;
            }

            // A null replacedCharacter selects the info log rather than the duplicate warning.
            // This branch also returns before the reserve call at the end.
            assignNewCharacter(glyph, null);
            return;
        }

        if (assigner.conflictsWithReserved(glyph.getCharacter())) {
            String conflictingCharacter = glyph.getCharacter();
            if (isAutomaticGlyphCodeDisabled()) {
                if (plugin != null) {
                    plugin.getLogger().severe("Duplicate Character found for glyph '" + glyph.getId() + "': "
                            + formatCodepoints(conflictingCharacter) + ". Automatic glyph code assignment is disabled, so the duplicate was kept.");
                }
            } else {
                assignNewCharacter(glyph, conflictingCharacter);
            }
        }

        // Reached for a free character, a kept duplicate or a reassigned one. After reassignment
        // getCharacter() returns the new symbol, so that symbol is what gets reserved.
        assigner.reserve(glyph.getCharacter());
    }

    private static boolean isCharacterMissing(String character) {
        return character == null || character.isBlank();
    }

    private boolean isAutomaticGlyphCodeDisabled() {
        return config.getSettings().isDisableAutomaticGlyphCode();
    }

    private void assignNewCharacter(PackGlyphImpl glyph, String replacedCharacter) {
        char symbolChar = assigner.assignSequential(GlyphUnicodeAssigner.ORAXEN_COMPAT_START, GlyphUnicodeAssigner.ORAXEN_COMPAT_END);
        String symbol = String.valueOf(symbolChar);
        glyph.setCharacter(symbol);
        if (plugin != null) {
            if (replacedCharacter == null) {
                plugin.getLogger().info("Assigned character \\u" + Integer.toHexString(symbolChar).toUpperCase()
                        + " to glyph " + glyph.getId());
            } else {
                plugin.getLogger().warning("Reassigned duplicate Character for glyph '" + glyph.getId()
                        + "' from " + formatCodepoints(replacedCharacter)
                        + " to \\u" + Integer.toHexString(symbolChar).toUpperCase());
            }
        }
        saveGlyph(glyph);
    }
    private static String formatCodepoints(String character) {
        if (character == null || character.isEmpty()) {
            return "<empty>";
        }
        StringBuilder builder = new StringBuilder();
        character.codePoints().forEach(codepoint -> {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append("\\u").append(Integer.toHexString(codepoint).toUpperCase(Locale.ROOT));
        });
        return builder.toString();
    }

    /**
     * Tries the two storage routes in order and stops at the first that succeeds. The warning
     * telling the user to fix the glyph by hand is logged only when both routes fail.
     */
    private void saveGlyph(PackGlyphImpl glyph) {
        if (trySaveViaVInjectDirectory(glyph)) {
            return;
        }
        if (saveGlyphUnderGlyphsDirectory(glyph)) {
            return;
        }
        if (plugin != null) {
            plugin.getLogger().warning("Could not persist auto-assigned Character for glyph '" + glyph.getId()
                    + "' (VInject directory API unavailable and no matching YAML under Glyphs/). Set Character manually "
                    + "or ensure a Glyphs/*.yml file contains a section named '" + glyph.getId() + "'.");
        }
    }

    /**
     * The class and its static getDirectory(Class) are looked up by name at runtime. A missing
     * class or method, a null directory, or any throwable from save returns false, which leads to
     * the YAML fallback.
     */
    private boolean trySaveViaVInjectDirectory(PackGlyphImpl glyph) {
        try {
            Class<?> vinjectClass = Class.forName("net.zenvanor.vinject.VInject");
            Method getDirMethod = vinjectClass.getMethod("getDirectory", Class.class);
            Object directory = getDirMethod.invoke(null, PackGlyphImpl.class);
            if (directory == null) {
                return false;
            }
            Method saveMethod = directory.getClass().getMethod("save", Object.class);
            saveMethod.setAccessible(true);
            saveMethod.invoke(directory, glyph);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lists the .yml and .yaml files in Glyphs (extensions matched case-insensitively) and writes
     * <id>.Character into the first file with a section at the glyph id. A file that fails to load
     * or save is logged and skipped. Because listFiles gives no fixed order, it is unspecified
     * which file is updated when several contain the id.
     */
    private boolean saveGlyphUnderGlyphsDirectory(PackGlyphImpl glyph) {
        if (plugin == null || glyph.getId() == null || glyph.getId().isEmpty()) {
            return false;
        }
        File dir = new File(plugin.getDataFolder(), "Glyphs");
        if (!dir.isDirectory()) {
            return false;
        }
        File[] yaml = dir.listFiles((d, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".yml") || lower.endsWith(".yaml");
        });
        if (yaml == null) {
            return false;
        }
        for (File file : yaml) {
            try {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                if (!yml.isConfigurationSection(glyph.getId())) {
                    continue;
                }
                yml.set(glyph.getId() + ".Character", glyph.getCharacter());
                yml.save(file);
                return true;
            } catch (Exception e) {
                if (plugin != null) {
                    plugin.getLogger().warning("Failed to update glyph YAML " + file.getPath() + ": " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Changes no glyph and ignores blank characters. A character found n times logs n-1 warnings,
     * one for each later entry in the map's iteration order.
     */
    public void verifySymbols(Map<String, PackGlyph> glyphs) {
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, PackGlyph> entry : glyphs.entrySet()) {
            String character = entry.getValue().getCharacter();
            if (character == null || character.isBlank()) {
                continue;
            }
            if (seen.contains(character) && plugin != null) {
                plugin.getLogger().warning("Duplicate symbol found for glyph " + entry.getKey() + ": " + character);
            }
            seen.add(character);
        }
    }

    /**
     * Marks the symbol as taken in the shared assigner, so later assignSymbolIfMissing calls treat
     * it as a conflict.
     */
    public void registerSymbol(String symbol) {
        assigner.reserve(symbol);
    }

    public void clear() {
        assigner.clear();
    }

    /**
     * Replaces the injected value. config is read without a null check, so it must be set before
     * assignSymbolIfMissing runs, whereas a null plugin only turns off logging and the YAML
     * fallback.
     */
    public void setConfig(VortexPacksConfig config) {
        this.config = config;
    }

    public void setPlugin(VortexPacks plugin) {
        this.plugin = plugin;
    }
}
