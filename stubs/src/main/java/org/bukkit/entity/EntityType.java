// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): common entity types with their minecraft ids.
package org.bukkit.entity;

/**
 * Only some of Bukkit's entity types are listed, so fromName gives null for the rest.
 */
public enum EntityType {
    PLAYER("player"), ITEM("item"), ITEM_FRAME("item_frame"), GLOW_ITEM_FRAME("glow_item_frame"),
    INTERACTION("interaction"), ITEM_DISPLAY("item_display"), BLOCK_DISPLAY("block_display"),
    TEXT_DISPLAY("text_display"), ARMOR_STAND("armor_stand"), AREA_EFFECT_CLOUD("area_effect_cloud"),
    ARROW("arrow"), EXPERIENCE_ORB("experience_orb"), FALLING_BLOCK("falling_block"),
    PAINTING("painting"), TNT("tnt"), MINECART("minecart"), OAK_BOAT("oak_boat"),
    HUSK("husk"), ZOMBIE("zombie"), ZOMBIE_VILLAGER("zombie_villager"), DROWNED("drowned"),
    PIGLIN("piglin"), SKELETON("skeleton"), STRAY("stray"), WITHER_SKELETON("wither_skeleton"),
    CREEPER("creeper"), SPIDER("spider"), ENDERMAN("enderman"), WITCH("witch"),
    BLAZE("blaze"), SLIME("slime"), VILLAGER("villager"), WANDERING_TRADER("wandering_trader"),
    IRON_GOLEM("iron_golem"), COW("cow"), PIG("pig"), SHEEP("sheep"), CHICKEN("chicken"),
    HORSE("horse"), WOLF("wolf"), CAT("cat"), UNKNOWN(null);

    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    /** The minecraft id without namespace (e.g. "item_frame"), null for UNKNOWN. */
    public String getName() {
        return name;
    }

    public static EntityType fromName(String name) {
        if (name == null) {
            return null;
        }
        for (EntityType t : values()) {
            if (name.equalsIgnoreCase(t.name)) {
                return t;
            }
        }
        return null;
    }
}
