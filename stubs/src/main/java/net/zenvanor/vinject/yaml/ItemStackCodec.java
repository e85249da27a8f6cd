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
import java.util.UUID;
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

/**
 * Keys: Material, Name, Lore (MiniMessage, italic off unless set), Custom Model Data, Enchantments
 * ({name: level}), Item Flags, Attribute Modifiers, Potion Effects and Persistent Data (lists of
 * maps). Bad sub-entries are skipped one by one. The Name/Lore text read is remembered per stack and
 * written back unchanged while it still produces the stack's current text.
 */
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
    public static Component text(String miniMessage) {
        return MINI.deserialize(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    // ---- reading ------------------------------------------------------------------------------

    /** A stack from a section (or a bare material name); null when the Material is missing or unknown. */
    public ItemStack read(Object raw, String where) {
        Map<?, ?> section = raw instanceof Map<?, ?> m ? m : null;
        Object materialName = section != null ? YamlBinder.lookup(section, "Material")
                : raw instanceof Collection<?> ? null : raw;
        Material material = materialName == null ? null : Material.matchMaterial(materialName.toString().trim());
        if (material == null) {
            warn(where, materialName == null ? "no Material" : "unknown Material '" + materialName + "'");
            return null;
        }
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (section == null || meta == null) {
            return stack;
        }
        String name = null;
        List<String> lore = null;
        Object nameValue = YamlBinder.lookup(section, "Name");
        if (nameValue != null && !(nameValue instanceof Map || nameValue instanceof Collection)) {
            name = nameValue.toString();
            meta.displayName(text(name));
        }
        Object loreValue = YamlBinder.lookup(section, "Lore");
        if (loreValue != null) {
            lore = new ArrayList<>();
            for (Object line : loreValue instanceof Collection<?> c ? c : List.of(loreValue)) {
                lore.add(line == null ? "" : line.toString());
            }
            List<Component> lines = new ArrayList<>();
            lore.forEach(line -> lines.add(text(line)));
            meta.lore(lines);
        }
        Object cmd = YamlBinder.lookup(section, "Custom Model Data");
        if (cmd != null) {
            try {
                meta.setCustomModelData(toInt(cmd));
            } catch (RuntimeException e) {
                warn(where + " > Custom Model Data", e.getMessage());
            }
        }
        readEnchantments(meta, YamlBinder.lookup(section, "Enchantments"), where);
        for (Object flag : list(YamlBinder.lookup(section, "Item Flags"))) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(String.valueOf(flag).trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException e) {
                warn(where + " > Item Flags", "unknown flag '" + flag + "' (skipped)");
            }
        }
        for (Map<?, ?> map : maps(YamlBinder.lookup(section, "Attribute Modifiers"))) {
            try {
                readAttributeModifier(meta, map);
            } catch (RuntimeException e) {
                warn(where + " > Attribute Modifiers", "bad entry " + map + ": " + e + " (skipped)");
            }
        }
        List<Map<?, ?>> potions = maps(YamlBinder.lookup(section, "Potion Effects"));
        if (meta instanceof PotionMeta potionMeta) {
            for (Map<?, ?> map : potions) {
                try {
                    readPotionEffect(potionMeta, map);
                } catch (RuntimeException e) {
                    warn(where + " > Potion Effects", "bad entry " + map + ": " + e + " (skipped)");
                }
            }
        }
        for (Map<?, ?> map : maps(YamlBinder.lookup(section, "Persistent Data"))) {
            try {
                readPersistentData(meta.getPersistentDataContainer(), map);
            } catch (RuntimeException e) {
                warn(where + " > Persistent Data", "bad entry " + map + ": " + e + " (skipped)");
            }
        }
        stack.setItemMeta(meta);
        if (name != null || lore != null) {
            rawTexts.put(stack, new RawText(name, lore));
        }
        return stack;
    }

    private void readEnchantments(ItemMeta meta, Object value, String where) {
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey()).trim();
            Enchantment enchantment = enchantment(name);
            if (enchantment == null) {
                warn(where + " > Enchantments", "unknown enchantment '" + name + "' (skipped)");
                continue;
            }
            try {
                meta.addEnchant(enchantment, toInt(e.getValue()), true);
            } catch (RuntimeException ex) {
                warn(where + " > Enchantments", "bad level for '" + name + "' (skipped)");
            }
        }
    }

    private static Enchantment enchantment(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Enchantment found = null;
        try {
            found = Enchantment.getByKey(lower.contains(":") ? NamespacedKey.fromString(lower) : NamespacedKey.minecraft(lower));
        } catch (RuntimeException ignored) {
            // not a valid key: try the legacy name
        }
        if (found == null) {
            try {
                found = Enchantment.getByName(name.toUpperCase(Locale.ROOT));
            } catch (RuntimeException ignored) {
                // unknown
            }
        }
        return found;
    }

    private static void readAttributeModifier(ItemMeta meta, Map<?, ?> map) {
        String attributeName = String.valueOf(YamlBinder.lookup(map, "attribute")).trim().toUpperCase(Locale.ROOT);
        Attribute attribute;
        try {
            attribute = Attribute.valueOf(attributeName);
        } catch (RuntimeException e) {
            if (!attributeName.startsWith("GENERIC_")) {
                throw e;
            }
            attribute = Attribute.valueOf(attributeName.substring("GENERIC_".length()));
        }
        double amount = toDouble(YamlBinder.lookup(map, "amount"));
        AttributeModifier.Operation operation = operation(YamlBinder.lookup(map, "operation"));
        Object slotName = YamlBinder.lookup(map, "slot");
        EquipmentSlot slot = slotName == null ? null : EquipmentSlot.valueOf(slotName.toString().trim().toUpperCase(Locale.ROOT));
        Object uuid = YamlBinder.lookup(map, "uuid");
        Object name = YamlBinder.lookup(map, "name");
        UUID id = uuid == null ? UUID.randomUUID() : UUID.fromString(uuid.toString().trim());
        String modifierName = name == null ? "vortex_modifier" : name.toString();
        meta.addAttributeModifier(attribute, slot == null
                ? new AttributeModifier(id, modifierName, amount, operation)
                : new AttributeModifier(id, modifierName, amount, operation, slot));
    }

    /** An ordinal (number or numeric text) or a name in any case; anything else is ADD_NUMBER. */
    private static AttributeModifier.Operation operation(Object raw) {
        AttributeModifier.Operation[] all = AttributeModifier.Operation.values();
        if (raw == null || raw.toString().isBlank()) {
            return AttributeModifier.Operation.ADD_NUMBER;
        }
        String s = raw.toString().trim();
        try {
            int ordinal = raw instanceof Number n ? n.intValue() : Integer.parseInt(s);
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : AttributeModifier.Operation.ADD_NUMBER;
        } catch (NumberFormatException ignored) {
            // a name
        }
        for (AttributeModifier.Operation op : all) {
            if (op.name().equalsIgnoreCase(s)) {
                return op;
            }
        }
        return AttributeModifier.Operation.ADD_NUMBER;
    }

    private static void readPotionEffect(PotionMeta meta, Map<?, ?> map) {
        PotionEffectType type = PotionEffectType.getByName(
                String.valueOf(YamlBinder.lookup(map, "type")).trim().toUpperCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("unknown effect type");
        }
        meta.addCustomEffect(new PotionEffect(type,
                toInt(orDefault(map, "duration", 200)),
                toInt(orDefault(map, "amplifier", 0)),
                toBoolean(orDefault(map, "ambient", false)),
                toBoolean(orDefault(map, "particles", true)),
                toBoolean(orDefault(map, "icon", true))), true);
    }

    private static void readPersistentData(PersistentDataContainer pdc, Map<?, ?> map) {
        Object keyValue = YamlBinder.lookup(map, "key");
        Object value = YamlBinder.lookup(map, "value");
        if (keyValue == null || value == null) {
            throw new IllegalArgumentException("key and value are required");
        }
        String keyText = keyValue.toString().trim();
        NamespacedKey key = keyText.contains(":") ? NamespacedKey.fromString(keyText) : new NamespacedKey("vortexpacks", keyText);
        if (key == null) {
            throw new IllegalArgumentException("invalid key '" + keyText + "'");
        }
        switch (String.valueOf(orDefault(map, "type", "STRING")).trim().toUpperCase(Locale.ROOT)) {
            case "STRING" -> pdc.set(key, PersistentDataType.STRING, value.toString());
            case "INTEGER", "INT" -> pdc.set(key, PersistentDataType.INTEGER, toInt(value));
            case "DOUBLE" -> pdc.set(key, PersistentDataType.DOUBLE, toDouble(value));
            case "BOOLEAN", "BYTE" -> pdc.set(key, PersistentDataType.BYTE, (byte) (toBoolean(value) ? 1 : 0));
            default -> throw new IllegalArgumentException("unknown type");
        }
    }

    // ---- writing ------------------------------------------------------------------------------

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
        if (meta.hasDisplayName() && meta.displayName() != null) {
            Component current = meta.displayName();
            out.put("Name", raw != null && raw.name() != null && text(raw.name()).equals(current)
                    ? raw.name() : MINI.serialize(current));
        }
        if (meta.hasLore() && meta.lore() != null) {
            List<Component> current = meta.lore();
            List<Component> fromRaw = new ArrayList<>();
            if (raw != null && raw.lore() != null) {
                raw.lore().forEach(line -> fromRaw.add(text(line)));
            }
            if (raw != null && raw.lore() != null && fromRaw.equals(current)) {
                out.put("Lore", new ArrayList<>(raw.lore()));
            } else {
                List<String> lines = new ArrayList<>();
                current.forEach(line -> lines.add(MINI.serialize(line)));
                out.put("Lore", lines);
            }
        }
        if (meta.hasCustomModelData()) {
            out.put("Custom Model Data", meta.getCustomModelData());
        }
        Map<String, Object> enchantments = new LinkedHashMap<>();
        meta.getEnchants().forEach((e, level) -> enchantments.put(keyName(e.getKey()), level));
        out.put("Enchantments", enchantments.isEmpty() ? null : enchantments);
        List<Object> flags = new ArrayList<>();
        meta.getItemFlags().forEach(flag -> flags.add(flag.name()));
        out.put("Item Flags", flags.isEmpty() ? null : flags);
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
        if (pdc == null) {
            return out;
        }
        for (NamespacedKey key : pdc.getKeys()) {
            for (PersistentDataType<?, ?> type : PDC_TYPES) {
                Object value;
                try {
                    value = pdc.has(key, type) ? pdc.get(key, type) : null;
                } catch (RuntimeException e) {
                    value = null;
                }
                if (value == null || !type.getComplexType().isInstance(value)) {
                    continue;
                }
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("key", key.toString());
                if (value instanceof Byte b) {
                    map.put("type", "BOOLEAN");
                    map.put("value", b != 0);
                } else {
                    map.put("type", value instanceof String ? "STRING" : value instanceof Integer ? "INTEGER" : "DOUBLE");
                    map.put("value", value);
                }
                out.add(map);
                break;
            }
        }
        return out;
    }

    // ---- small helpers ------------------------------------------------------------------------

    private static String keyName(NamespacedKey key) {
        return "minecraft".equals(key.getNamespace()) ? key.getKey() : key.toString();
    }

    private static List<Object> nullIfEmpty(List<Object> list) {
        return list == null || list.isEmpty() ? null : list;
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof Collection<?> c ? new ArrayList<>(c) : List.of(value);
    }

    private static List<Map<?, ?>> maps(Object value) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(value)) {
            if (o instanceof Map<?, ?> m) {
                out.add(m);
            }
        }
        return out;
    }

    private static Object orDefault(Map<?, ?> map, String key, Object fallback) {
        Object v = YamlBinder.lookup(map, key);
        return v == null ? fallback : v;
    }

    private static int toInt(Object v) {
        return v instanceof Number n ? n.intValue() : (int) Double.parseDouble(String.valueOf(v).trim());
    }

    private static double toDouble(Object v) {
        return v instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(v).trim());
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = String.valueOf(v).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(s);
        }
        throw new IllegalArgumentException("not a boolean: " + v);
    }

    private void warn(String where, String message) {
        logger.warning("[vinject] " + where + ": " + message);
    }
}
