/*
 * Answers version questions for the pack pipeline: a player's protocol number, the pack format for
 * a version string, and the best configured version branch for a version. All string comparisons
 * go through compareVersions. Pack format entries and branches come from the injected
 * VortexPacksConfig, with a hard-coded table or 1.18.2 used when they are absent.
 */
package net.zenvanor.vortexpacks.pack;

import com.comphenix.protocol.ProtocolLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Component
public class VersionManager {

    @Inject
    private VortexPacksConfig config;

    /**
     * A failure anywhere in the ViaVersion lookup falls through to ProtocolLib. If that also
     * throws, the result is 0, which getVersionName maps to 1.18.2.
     */
    public int getPlayerProtocol(Player player) {
        // Try ViaVersion first (via reflection to avoid hard dependency)
        if (Bukkit.getPluginManager().isPluginEnabled("ViaVersion")) {
            try {
                Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
                Object viaApi = viaClass.getMethod("getAPI").invoke(null);
                return (int) viaApi.getClass().getMethod("getPlayerVersion", UUID.class).invoke(viaApi, player.getUniqueId());
            } catch (Throwable ignored) {
                // Fallback to ProtocolLib
            }
        }
        
        try {
            return ProtocolLibrary.getProtocolManager().getProtocolVersion(player);
        } catch (Throwable t) {
            return 0;
        }
    }

    private Map<String, Integer> getPackFormatMapping() {
        // With no config, every lookup misses, so getPackFormat uses only its hard-coded table and
        // getAllVersions returns an empty map.
        return config != null ? config.getPackFormatMapping() : new HashMap<>();
    }

    public int getPackFormat(String version) {
        // Config keys must match exactly, so 1.21 and 1.21.0 are distinct here even though
        // compareVersions treats them as equal. An unmapped 1.21.8 is below 1.21.9 but at least
        // 1.21.7, so it gets 64.
        Integer format = getPackFormatMapping().get(version);
        if (format != null) return format;
        
        // Fallback logic if not in config
        if (compareVersions(version, "1.21.11") >= 0) return 75;
        if (compareVersions(version, "1.21.9") >= 0) return 69;
        if (compareVersions(version, "1.21.7") >= 0) return 64;
        if (compareVersions(version, "1.21.6") >= 0) return 63;
        if (compareVersions(version, "1.21.5") >= 0) return 55;
        if (compareVersions(version, "1.21.4") >= 0) return 46;
        if (compareVersions(version, "1.21.2") >= 0) return 42;
        if (compareVersions(version, "1.21") >= 0) return 34;
        if (compareVersions(version, "1.20.5") >= 0) return 32;
        if (compareVersions(version, "1.20.3") >= 0) return 22;
        if (compareVersions(version, "1.20.2") >= 0) return 18;
        if (compareVersions(version, "1.20.0") >= 0) return 15;
        if (compareVersions(version, "1.19.4") >= 0) return 13;
        if (compareVersions(version, "1.19.3") >= 0) return 12;
        if (compareVersions(version, "1.19.0") >= 0) return 9;

        return 8;
    }

    public boolean requiresAtlas(String version) {
        return compareVersions(version, "1.20.0") >= 0;
    }

    /**
     * Whether the given version is 1.21.6 or newer, which uses separate item and block atlases.
     */
    public boolean usesSplitItemBlockAtlases(String version) {
        if (version == null || version.isBlank()) {
            return false;
        }
        return compareVersions(version, "1.21.6") >= 0;
    }

    public String getVersionName(int protocol) {
        // Map protocol numbers back to names (simplified)
        if (protocol >= 774) return "1.21.11";
        if (protocol >= 773) return "1.21.9";
        if (protocol >= 772) return "1.21.8";
        if (protocol >= 771) return "1.21.6";
        if (protocol >= 770) return "1.21.5";
        if (protocol >= 769) return "1.21.4";
        if (protocol >= 768) return "1.21.3";
        if (protocol >= 767) return "1.21.1";
        if (protocol >= 766) return "1.20.6";
        if (protocol >= 765) return "1.20.4";
        if (protocol >= 764) return "1.20.2";
        if (protocol >= 763) return "1.20.1";
        if (protocol >= 762) return "1.19.4";
        if (protocol >= 761) return "1.19.3";
        if (protocol >= 759) return "1.19.2";
        if (protocol >= 758) return "1.18.2";
        
        return "1.18.2";
    }

    /**
     * Returns the newest configured branch not newer than the version, with 1.18.2 as the floor.
     * Branches [1.20, 1.21.4] give 1.20 for 1.21.1, 1.21.4 for 1.21.5 and 1.18.2 for 1.17, and a
     * branch older than 1.18.2 is never picked.
     */
    public String getMatchingBranch(String version) {
        if (config == null || config.getSettings() == null) return "1.18.2";
        List<String> branches = config.getSettings().getVersionBranches();
        if (branches == null || branches.isEmpty()) return "1.18.2";
        
        // Sort branches to make sure we pick the best match
        List<String> sortedBranches = new ArrayList<>(branches);
        sortedBranches.sort(this::compareVersions);
        
        String bestBranch = "1.18.2";
        for (String branch : sortedBranches) {
            if (compareVersions(branch, version) <= 0) {
                if (compareVersions(branch, bestBranch) >= 0) {
                    bestBranch = branch;
                }
            }
        }
        return bestBranch;
    }

    /**
     * Compares dot-separated integers part by part, with missing parts counted as 0. So 1.21
     * equals 1.21.0, and 1.21.4 against 1.21.11 gives 4 - 11 = -7. A part like 21-pre1 makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }

    public Map<String, Integer> getAllVersions() {
        // Callers get a copy, so changing it leaves the config's map untouched.
        return new HashMap<>(getPackFormatMapping());
    }

    /**
     * Check if the given Minecraft version is at least the minimum version
     */
    public boolean isMinecraftVersionAtLeast(String version, String minimum) {
        if (version == null || version.isBlank() || minimum == null || minimum.isBlank()) {
            return false;
        }
        return compareVersions(version, minimum) >= 0;
    }

    /**
     * Check if the given Minecraft version is at most the maximum version
     */
    public boolean isMinecraftVersionAtMost(String version, String maximum) {
        if (version == null || version.isBlank() || maximum == null || maximum.isBlank()) {
            return false;
        }
        return compareVersions(version, maximum) <= 0;
    }

    /**
     * Compare two Minecraft versions
     * @return negative if v1 < v2, 0 if equal, positive if v1 > v2
     */
    public int compareMinecraftVersions(String v1, String v2) {
        // Null or blank input reports 0, the same result as two equal versions.
        if (v1 == null || v1.isBlank() || v2 == null || v2.isBlank()) {
            return 0;
        }
        return compareVersions(v1, v2);
    }

    public void setConfig(VortexPacksConfig config) {
        this.config = config;
    }
}
