// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): the vanilla enchantments with key and legacy-name lookup.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Enchantments live in a static map filled at class load rather than in the server's registry.
 */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, String> LEGACY_NAMES = Map.ofEntries(
            Map.entry("PROTECTION_ENVIRONMENTAL", "protection"),
            Map.entry("PROTECTION_FIRE", "fire_protection"),
            Map.entry("PROTECTION_FALL", "feather_falling"),
            Map.entry("PROTECTION_EXPLOSIONS", "blast_protection"),
            Map.entry("PROTECTION_PROJECTILE", "projectile_protection"),
            Map.entry("OXYGEN", "respiration"),
            Map.entry("WATER_WORKER", "aqua_affinity"),
            Map.entry("DAMAGE_ALL", "sharpness"),
            Map.entry("DAMAGE_UNDEAD", "smite"),
            Map.entry("DAMAGE_ARTHROPODS", "bane_of_arthropods"),
            Map.entry("LOOT_BONUS_MOBS", "looting"),
            Map.entry("SWEEPING", "sweeping_edge"),
            Map.entry("DIG_SPEED", "efficiency"),
            Map.entry("DURABILITY", "unbreaking"),
            Map.entry("LOOT_BONUS_BLOCKS", "fortune"),
            Map.entry("ARROW_DAMAGE", "power"),
            Map.entry("ARROW_KNOCKBACK", "punch"),
            Map.entry("ARROW_FIRE", "flame"),
            Map.entry("ARROW_INFINITE", "infinity"),
            Map.entry("LUCK", "luck_of_the_sea"));

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4);
    public static final Enchantment RESPIRATION = register("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final Enchantment THORNS = register("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment SMITE = register("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = register("knockback", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment POWER = register("power", 5);
    public static final Enchantment PUNCH = register("punch", 2);
    public static final Enchantment FLAME = register("flame", 1);
    public static final Enchantment INFINITY = register("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3);
    public static final Enchantment LURE = register("lure", 3);
    public static final Enchantment LOYALTY = register("loyalty", 3);
    public static final Enchantment IMPALING = register("impaling", 5);
    public static final Enchantment RIPTIDE = register("riptide", 3);
    public static final Enchantment CHANNELING = register("channeling", 1);
    public static final Enchantment MULTISHOT = register("multishot", 1);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3);
    public static final Enchantment PIERCING = register("piercing", 4);
    public static final Enchantment DENSITY = register("density", 5);
    public static final Enchantment BREACH = register("breach", 4);
    public static final Enchantment WIND_BURST = register("wind_burst", 3);
    public static final Enchantment MENDING = register("mending", 1);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1);

    private static Enchantment register(String key, int maxLevel) {
        // Each constant gets a fixed max level when the class loads, whereas on a server the level
        // comes from the game's enchantment data.
        Enchantment e = new standin.EnchantmentImpl(NamespacedKey.minecraft(key), maxLevel);
        BY_KEY.put(e.getKey(), e);
        return e;
    }

    protected Enchantment() {
    }

    /**
     * This is the only abstract method here, while Bukkit's Enchantment also declares start level,
     * conflict and item checks, among others.
     */
    public abstract int getMaxLevel();

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Accepts current upper-case names (SHARPNESS) and the pre-1.20.5 Bukkit names (DAMAGE_ALL); null when unknown. */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String upper = name.toUpperCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(LEGACY_NAMES.getOrDefault(upper, upper.toLowerCase(Locale.ROOT)));
        return key == null ? null : BY_KEY.get(key);
    }
}
