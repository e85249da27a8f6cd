// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): common entity types with their minecraft ids.
package org.bukkit.entity;

public enum EntityType {
    PLAYER("player", true), ITEM("item", false), ITEM_FRAME("item_frame", false), GLOW_ITEM_FRAME("glow_item_frame", false),
    INTERACTION("interaction", false), ITEM_DISPLAY("item_display", false), BLOCK_DISPLAY("block_display", false),
    TEXT_DISPLAY("text_display", false), ARMOR_STAND("armor_stand", true), AREA_EFFECT_CLOUD("area_effect_cloud", false),
    ARROW("arrow", false), EXPERIENCE_ORB("experience_orb", false), FALLING_BLOCK("falling_block", false),
    PAINTING("painting", false), TNT("tnt", false), MINECART("minecart", false), OAK_BOAT("oak_boat", false),
    HUSK("husk", true), ZOMBIE("zombie", true), ZOMBIE_VILLAGER("zombie_villager", true), DROWNED("drowned", true),
    PIGLIN("piglin", true), SKELETON("skeleton", true), STRAY("stray", true), WITHER_SKELETON("wither_skeleton", true),
    CREEPER("creeper", true), SPIDER("spider", true), ENDERMAN("enderman", true), WITCH("witch", true),
    BLAZE("blaze", true), SLIME("slime", true), VILLAGER("villager", true), WANDERING_TRADER("wandering_trader", true),
    IRON_GOLEM("iron_golem", true), COW("cow", true), PIG("pig", true), SHEEP("sheep", true), CHICKEN("chicken", true),
    HORSE("horse", true), WOLF("wolf", true), CAT("cat", true), UNKNOWN(null, false);

    private final String name;
    private final boolean alive;

    EntityType(String name, boolean alive) {
        this.name = name;
        this.alive = alive;
    }

    /** The minecraft id without namespace (e.g. "item_frame"), null for UNKNOWN. */
    public String getName() {
        return name;
    }

    public boolean isAlive() {
        return alive;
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
