// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): the vanilla effect types with key, name and id lookup.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, String> LEGACY_NAMES = Map.ofEntries(
            Map.entry("SLOW", "slowness"),
            Map.entry("FAST_DIGGING", "haste"),
            Map.entry("SLOW_DIGGING", "mining_fatigue"),
            Map.entry("INCREASE_DAMAGE", "strength"),
            Map.entry("HEAL", "instant_health"),
            Map.entry("HARM", "instant_damage"),
            Map.entry("JUMP", "jump_boost"),
            Map.entry("CONFUSION", "nausea"),
            Map.entry("DAMAGE_RESISTANCE", "resistance"));

    public static final PotionEffectType SPEED = register(1, "speed");
    public static final PotionEffectType SLOWNESS = register(2, "slowness");
    public static final PotionEffectType HASTE = register(3, "haste");
    public static final PotionEffectType MINING_FATIGUE = register(4, "mining_fatigue");
    public static final PotionEffectType STRENGTH = register(5, "strength");
    public static final PotionEffectType INSTANT_HEALTH = register(6, "instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = register(7, "instant_damage");
    public static final PotionEffectType JUMP_BOOST = register(8, "jump_boost");
    public static final PotionEffectType NAUSEA = register(9, "nausea");
    public static final PotionEffectType REGENERATION = register(10, "regeneration");
    public static final PotionEffectType RESISTANCE = register(11, "resistance");
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance");
    public static final PotionEffectType WATER_BREATHING = register(13, "water_breathing");
    public static final PotionEffectType INVISIBILITY = register(14, "invisibility");
    public static final PotionEffectType BLINDNESS = register(15, "blindness");
    public static final PotionEffectType NIGHT_VISION = register(16, "night_vision");
    public static final PotionEffectType HUNGER = register(17, "hunger");
    public static final PotionEffectType WEAKNESS = register(18, "weakness");
    public static final PotionEffectType POISON = register(19, "poison");
    public static final PotionEffectType WITHER = register(20, "wither");
    public static final PotionEffectType HEALTH_BOOST = register(21, "health_boost");
    public static final PotionEffectType ABSORPTION = register(22, "absorption");
    public static final PotionEffectType SATURATION = register(23, "saturation");
    public static final PotionEffectType GLOWING = register(24, "glowing");
    public static final PotionEffectType LEVITATION = register(25, "levitation");
    public static final PotionEffectType LUCK = register(26, "luck");
    public static final PotionEffectType UNLUCK = register(27, "unluck");
    public static final PotionEffectType SLOW_FALLING = register(28, "slow_falling");
    public static final PotionEffectType CONDUIT_POWER = register(29, "conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = register(30, "dolphins_grace");
    public static final PotionEffectType BAD_OMEN = register(31, "bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register(32, "hero_of_the_village");
    public static final PotionEffectType DARKNESS = register(33, "darkness");
    public static final PotionEffectType TRIAL_OMEN = register(34, "trial_omen");
    public static final PotionEffectType RAID_OMEN = register(35, "raid_omen");
    public static final PotionEffectType WIND_CHARGED = register(36, "wind_charged");
    public static final PotionEffectType WEAVING = register(37, "weaving");
    public static final PotionEffectType OOZING = register(38, "oozing");
    public static final PotionEffectType INFESTED = register(39, "infested");

    /**
     * Bukkit looks each constant up in the server's effect registry. Here each type is built from
     * this fixed list in the minecraft namespace.
     */
    private static PotionEffectType register(int id, String key) {
        PotionEffectType t = new standin.PotionEffectTypeImpl(id, NamespacedKey.minecraft(key));
        BY_KEY.put(t.getKey(), t);
        return t;
    }

    protected PotionEffectType() {
    }

    /** The upper-case name (e.g. SPEED). */
    public abstract String getName();

    @Deprecated
    public abstract int getId();

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Accepts current upper-case names (SLOWNESS) and the pre-1.20.5 Bukkit names (SLOW); null when unknown. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null here, where Bukkit rejects it with IllegalArgumentException.
        if (name == null || name.isEmpty()) {
            return null;
        }
        String upper = name.toUpperCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(LEGACY_NAMES.getOrDefault(upper, upper.toLowerCase(Locale.ROOT)));
        return key == null ? null : BY_KEY.get(key);
    }

    @Deprecated
    public static PotionEffectType getById(int id) {
        for (PotionEffectType t : BY_KEY.values()) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }
}
