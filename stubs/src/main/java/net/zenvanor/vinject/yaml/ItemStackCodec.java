// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): an ItemStack as a YAML `Item` section.
package net.zenvanor.vinject.yaml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import com.google.common.collect.Multimap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** The keys of vinject.md B11; the Name/Lore text read is written back while it still gives the stack's text. */
public final class ItemStackCodec {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final String[] KEYS = {"Material", "Name", "Lore", "Custom Model Data", "Enchantments",
            "Item Flags", "Attribute Modifiers", "Potion Effects", "Persistent Data"};

    private record RawText(String name, List<String> lore) {
    }

    private final Logger logger;
    private final Map<ItemStack, RawText> rawTexts = Collections.synchronizedMap(new IdentityHashMap<>());

    public ItemStackCodec(Logger logger) {
        this.logger = logger;
    }

    /** Drops the remembered Name/Lore texts (before a reload). */
    public void forget() {
        rawTexts.clear();
    }

    /** MiniMessage text as an item name or lore line: italic off unless the text sets it. */
    private static Component text(String miniMessage) {
        return MINI.deserialize(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** A stack from an {@code Item} section; null when the Material is missing or unknown. */
    public ItemStack read(Map<?, ?> section, String where) {
        Object materialName = section.get("Material");
        Material material = materialName == null ? null : Material.matchMaterial(materialName.toString());
        if (material == null) {
            warn(where, materialName == null ? "no Material" : "unknown Material '" + materialName + "'");
            return null;
        }
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        String name = null;
        List<String> lore = null;
        Object nameValue = section.get("Name");
        if (nameValue != null && !(nameValue instanceof Map || nameValue instanceof Collection)) {
            name = nameValue.toString();
            meta.displayName(text(name));
        }
        if (section.get("Lore") instanceof Collection<?> lines) {
            lore = lines.stream().map(line -> Objects.toString(line, "")).toList();
            meta.lore(lore.stream().map(ItemStackCodec::text).toList());
        }
        Object cmd = section.get("Custom Model Data");
        if (cmd instanceof Number n) {
            meta.setCustomModelData(n.intValue());
        } else if (cmd != null) {
            warn(where + " > Custom Model Data", "not a number: " + cmd);
        }
        if (section.get("Enchantments") instanceof Map<?, ?> enchantments) {
            each(enchantments.entrySet(), where + " > Enchantments", entry -> readEnchantment(meta, (Map.Entry<?, ?>) entry));
        }
        each(section.get("Item Flags"), where + " > Item Flags",
                flag -> meta.addItemFlags(ItemFlag.valueOf(String.valueOf(flag).toUpperCase(Locale.ROOT))));
        each(section.get("Attribute Modifiers"), where + " > Attribute Modifiers",
                map -> readAttributeModifier(meta, (Map<?, ?>) map));
        if (meta instanceof PotionMeta potionMeta) {
            each(section.get("Potion Effects"), where + " > Potion Effects",
                    map -> readPotionEffect(potionMeta, (Map<?, ?>) map));
        }
        each(section.get("Persistent Data"), where + " > Persistent Data",
                map -> readPersistentData(meta.getPersistentDataContainer(), (Map<?, ?>) map));
        stack.setItemMeta(meta);
        if (name != null || lore != null) {
            rawTexts.put(stack, new RawText(name, lore));
        }
        return stack;
    }

    /** By minecraft key, else by legacy name. */
    private static void readEnchantment(ItemMeta meta, Map.Entry<?, ?> entry) {
        String name = String.valueOf(entry.getKey());
        Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
        if (enchantment == null) {
            enchantment = Objects.requireNonNull(Enchantment.getByName(name.toUpperCase(Locale.ROOT)));
        }
        meta.addEnchant(enchantment, ((Number) entry.getValue()).intValue(), true);
    }

    private static void readAttributeModifier(ItemMeta meta, Map<?, ?> map) {
        String attributeName = String.valueOf(map.get("attribute")).toUpperCase(Locale.ROOT);
        Attribute attribute;
        try {
            attribute = Attribute.valueOf(attributeName);
        } catch (RuntimeException e) {
            if (!attributeName.startsWith("GENERIC_")) {
                throw e;
            }
            attribute = Attribute.valueOf(attributeName.substring("GENERIC_".length()));
        }
        double amount = ((Number) map.get("amount")).doubleValue();
        AttributeModifier.Operation operation = operation(map.get("operation"));
        Object slotName = map.get("slot");
        EquipmentSlot slot = slotName == null ? null : EquipmentSlot.valueOf(slotName.toString().toUpperCase(Locale.ROOT));
        Object uuid = map.get("uuid");
        Object name = map.get("name");
        UUID id = uuid == null ? UUID.randomUUID() : UUID.fromString(uuid.toString());
        String modifierName = name == null ? "vortex_modifier" : name.toString();
        meta.addAttributeModifier(attribute, slot == null
                ? new AttributeModifier(id, modifierName, amount, operation)
                : new AttributeModifier(id, modifierName, amount, operation, slot));
    }

    /** An ordinal (number or numeric text) or a name in any case; anything else is ADD_NUMBER. */
    private static AttributeModifier.Operation operation(Object raw) {
        AttributeModifier.Operation[] all = AttributeModifier.Operation.values();
        String s = raw instanceof Number n ? String.valueOf(n.intValue()) : String.valueOf(raw).trim();
        for (int i = 0; i < all.length; i++) {
            if (s.equals(String.valueOf(i)) || s.equalsIgnoreCase(all[i].name())) {
                return all[i];
            }
        }
        return AttributeModifier.Operation.ADD_NUMBER;
    }

    private static void readPotionEffect(PotionMeta meta, Map<?, ?> map) {
        PotionEffectType type = Objects.requireNonNull(
                PotionEffectType.getByName(String.valueOf(map.get("type")).toUpperCase(Locale.ROOT)));
        meta.addCustomEffect(new PotionEffect(type, ((Number) get(map, "duration", 200)).intValue(),
                ((Number) get(map, "amplifier", 0)).intValue(), (Boolean) get(map, "ambient", false),
                (Boolean) get(map, "particles", true), (Boolean) get(map, "icon", true)), true);
    }

    private static void readPersistentData(PersistentDataContainer pdc, Map<?, ?> map) {
        String keyText = map.get("key").toString();
        Object value = Objects.requireNonNull(map.get("value"));
        NamespacedKey key = Objects.requireNonNull(keyText.contains(":") ? NamespacedKey.fromString(keyText)
                : new NamespacedKey("vortexpacks", keyText));
        switch (String.valueOf(get(map, "type", "STRING")).toUpperCase(Locale.ROOT)) {
            case "STRING" -> pdc.set(key, PersistentDataType.STRING, value.toString());
            case "INTEGER", "INT" -> pdc.set(key, PersistentDataType.INTEGER, ((Number) value).intValue());
            case "DOUBLE" -> pdc.set(key, PersistentDataType.DOUBLE, ((Number) value).doubleValue());
            case "BOOLEAN", "BYTE" -> pdc.set(key, PersistentDataType.BYTE, (byte) ((Boolean) value ? 1 : 0));
            default -> throw new IllegalArgumentException("unknown type");
        }
    }

    /** The stack as a section; keys without a value map to null (removed from the file on save). */
    public YamlBinder.Section write(ItemStack stack) {
        YamlBinder.Section out = new YamlBinder.Section();
        for (String key : KEYS) {
            out.put(key, null);
        }
        out.put("Material", stack.getType().name());
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta == null) {
            return out;
        }
        RawText raw = rawTexts.get(stack);
        if (meta.hasDisplayName()) {
            Component current = meta.displayName();
            out.put("Name", raw != null && raw.name() != null && text(raw.name()).equals(current)
                    ? raw.name() : MINI.serialize(current));
        }
        if (meta.hasLore()) {
            List<Component> current = meta.lore();
            boolean unchanged = raw != null && raw.lore() != null
                    && raw.lore().stream().map(ItemStackCodec::text).toList().equals(current);
            out.put("Lore", unchanged ? raw.lore() : current.stream().map(MINI::serialize).toList());
        }
        if (meta.hasCustomModelData()) {
            out.put("Custom Model Data", meta.getCustomModelData());
        }
        Map<String, Object> enchantments = new LinkedHashMap<>();
        meta.getEnchants().forEach((e, level) -> enchantments.put(e.getKey().getKey(), level));
        out.put("Enchantments", enchantments.isEmpty() ? null : enchantments);
        out.put("Item Flags", nullIfEmpty(meta.getItemFlags().stream().map(Enum::name).toList()));
        out.put("Attribute Modifiers", nullIfEmpty(writeAttributeModifiers(meta.getAttributeModifiers())));
        if (meta instanceof PotionMeta potionMeta) {
            List<Object> effects = new ArrayList<>();
            for (PotionEffect effect : potionMeta.getCustomEffects()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("type", effect.getType().getName());
                map.put("duration", effect.getDuration());
                map.put("amplifier", effect.getAmplifier());
                map.put("ambient", effect.isAmbient());
                map.put("particles", effect.hasParticles());
                map.put("icon", effect.hasIcon());
                effects.add(map);
            }
            out.put("Potion Effects", nullIfEmpty(effects));
        }
        out.put("Persistent Data", nullIfEmpty(writePersistentData(meta.getPersistentDataContainer())));
        return out;
    }

    private static List<Object> writeAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        List<Object> out = new ArrayList<>();
        if (modifiers == null) {
            return out;
        }
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entries()) {
            AttributeModifier modifier = e.getValue();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("attribute", e.getKey().name());
            map.put("amount", modifier.getAmount());
            map.put("operation", modifier.getOperation().name());
            if (modifier.getSlot() != null) {
                map.put("slot", modifier.getSlot().name());
            }
            map.put("uuid", modifier.getUniqueId().toString());
            map.put("name", modifier.getName());
            out.add(map);
        }
        return out;
    }

    private static final List<PersistentDataType<?, ?>> PDC_TYPES = List.of(
            PersistentDataType.STRING, PersistentDataType.INTEGER, PersistentDataType.DOUBLE, PersistentDataType.BYTE);

    private static List<Object> writePersistentData(PersistentDataContainer pdc) {
        List<Object> out = new ArrayList<>();
        for (NamespacedKey key : pdc.getKeys()) {
            for (PersistentDataType<?, ?> type : PDC_TYPES) {
                if (pdc.has(key, type)) {
                    Object value = pdc.get(key, type);
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("key", key.toString());
                    map.put("type", value instanceof Byte ? "BOOLEAN" : value instanceof String ? "STRING"
                            : value instanceof Integer ? "INTEGER" : "DOUBLE");
                    map.put("value", value instanceof Byte b ? (Object) (b != 0) : value);
                    out.add(map);
                    break;
                }
            }
        }
        return out;
    }

    private static List<?> nullIfEmpty(List<?> list) {
        return list.isEmpty() ? null : list;
    }

    /** Reads each element of a YAML list; a bad one is warned about and skipped. */
    private void each(Object list, String where, Consumer<Object> reader) {
        if (list instanceof Collection<?> elements) {
            for (Object element : elements) {
                try {
                    reader.accept(element);
                } catch (RuntimeException e) {
                    warn(where, "bad entry " + element + ": " + e + " (skipped)");
                }
            }
        }
    }

    private static Object get(Map<?, ?> map, String key, Object fallback) {
        Object v = map.get(key);
        return v == null ? fallback : v;
    }

    private void warn(String where, String message) {
        logger.warning("[vinject] " + where + ": " + message);
    }
}
