// Stand-in for Paper's ItemStack#serializeAsBytes/deserializeBytes codec.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

// JSON (UTF-8) of type, amount, meta, data components and persistent data; texts via the Adventure gson serializer.
public final class ItemCodec {
    private static final String FORMAT = "standin-itemstack/1";
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final GsonComponentSerializer TEXT = GsonComponentSerializer.gson();
    /** Components without a meta field of their own that the codec knows, by key. */
    private static final List<DataComponentType> KEY_COMPONENTS = List.of(DataComponentTypes.TOOLTIP_STYLE);

    private ItemCodec() {
    }

    public static byte[] encode(ItemStack stack) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("type", stack.getType().name());
        root.addProperty("amount", stack.getAmount());
        ItemMetaImpl meta = (ItemMetaImpl) stack.getItemMeta();
        if (meta != null && !meta.isEmpty()) {
            root.add("meta", writeMeta(meta));
        }
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack decode(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a serialized ItemStack", e);
        }
        if (!root.has("format") || !FORMAT.equals(root.get("format").getAsString())) {
            throw new IllegalArgumentException("Not a serialized ItemStack");
        }
        ItemStack stack = new ItemStack(Material.valueOf(root.get("type").getAsString()), root.get("amount").getAsInt());
        if (root.has("meta")) {
            ItemMetaImpl meta = ItemMetaImpl.forMaterial(stack.getType());
            readMeta(meta, root.getAsJsonObject("meta"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static JsonObject writeMeta(ItemMetaImpl m) {
        JsonObject o = new JsonObject();
        if (m.displayName != null) {
            o.add("name", TEXT.serializeToTree(m.displayName));
        }
        if (m.lore != null) {
            JsonArray lore = new JsonArray();
            m.lore.forEach(line -> lore.add(TEXT.serializeToTree(line)));
            o.add("lore", lore);
        }
        if (m.customModelData != null) {
            JsonObject cmd = new JsonObject();
            cmd.add("floats", GSON.toJsonTree(m.customModelData.floats()));
            cmd.add("flags", GSON.toJsonTree(m.customModelData.flags()));
            cmd.add("strings", GSON.toJsonTree(m.customModelData.strings()));
            JsonArray colors = new JsonArray();
            m.customModelData.colors().forEach(c -> colors.add(c.asRGB()));
            cmd.add("colors", colors);
            o.add("custom_model_data", cmd);
        }
        if (m.itemModel != null) {
            o.addProperty("item_model", m.itemModel.asString());
        }
        if (m.equippable != null) {
            JsonObject eq = new JsonObject();
            eq.addProperty("slot", m.equippable.getSlot().name());
            if (m.equippable.getModel() != null) {
                eq.addProperty("model", m.equippable.getModel().asString());
            }
            o.add("equippable", eq);
        }
        if (!m.flags.isEmpty()) {
            JsonArray flags = new JsonArray();
            m.flags.forEach(f -> flags.add(f.name()));
            o.add("flags", flags);
        }
        if (!m.enchants.isEmpty()) {
            JsonObject ench = new JsonObject();
            m.enchants.forEach((e, lvl) -> ench.addProperty(e.getKey().asString(), lvl));
            o.add("enchants", ench);
        }
        if (!m.attributes.isEmpty()) {
            JsonArray attrs = new JsonArray();
            m.attributes.forEach((a, mod) -> {
                JsonObject j = new JsonObject();
                j.addProperty("attribute", a.name());
                j.addProperty("uuid", mod.getUniqueId().toString());
                j.addProperty("name", mod.getName());
                j.addProperty("amount", mod.getAmount());
                j.addProperty("operation", mod.getOperation().name());
                if (mod.getSlot() != null) {
                    j.addProperty("slot", mod.getSlot().name());
                }
                attrs.add(j);
            });
            o.add("attributes", attrs);
        }
        if (!m.otherComponents.isEmpty()) {
            JsonObject comps = new JsonObject();
            for (Map.Entry<DataComponentType, Object> e : m.otherComponents.entrySet()) {
                if (!(e.getValue() instanceof Key k) || !KEY_COMPONENTS.contains(e.getKey())) {
                    throw new IllegalStateException("Cannot serialize component " + e.getKey() + " = " + e.getValue());
                }
                comps.addProperty(e.getKey().getKey().asString(), k.asString());
            }
            o.add("components", comps);
        }
        if (!m.pdc.isEmpty()) {
            try {
                o.addProperty("pdc", Base64.getEncoder().encodeToString(m.pdc.serializeToBytes()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (m instanceof LeatherArmorMetaImpl l && l.color != null) {
            o.addProperty("color", l.color.asRGB());
        }
        if (m instanceof PotionMetaImpl p) {
            if (p.color != null) {
                o.addProperty("color", p.color.asRGB());
            }
            if (!p.customEffects.isEmpty()) {
                JsonArray effects = new JsonArray();
                for (PotionEffect e : p.customEffects) {
                    JsonObject j = new JsonObject();
                    j.addProperty("type", e.getType().getKey().asString());
                    j.addProperty("duration", e.getDuration());
                    j.addProperty("amplifier", e.getAmplifier());
                    j.addProperty("ambient", e.isAmbient());
                    j.addProperty("particles", e.hasParticles());
                    j.addProperty("icon", e.hasIcon());
                    effects.add(j);
                }
                o.add("effects", effects);
            }
        }
        return o;
    }

    private static void readMeta(ItemMetaImpl m, JsonObject o) {
        if (o.has("name")) {
            m.displayName = TEXT.deserializeFromTree(o.get("name"));
        }
        if (o.has("lore")) {
            List<Component> lore = new ArrayList<>();
            o.getAsJsonArray("lore").forEach(line -> lore.add(TEXT.deserializeFromTree(line)));
            m.lore = lore;
        }
        if (o.has("custom_model_data")) {
            JsonObject cmd = o.getAsJsonObject("custom_model_data");
            CustomModelDataImpl.BuilderImpl b = new CustomModelDataImpl.BuilderImpl();
            cmd.getAsJsonArray("floats").forEach(f -> b.addFloat(f.getAsFloat()));
            cmd.getAsJsonArray("flags").forEach(f -> b.addFlag(f.getAsBoolean()));
            cmd.getAsJsonArray("strings").forEach(s -> b.addString(s.getAsString()));
            cmd.getAsJsonArray("colors").forEach(c -> b.addColor(Color.fromRGB(c.getAsInt())));
            m.customModelData = b.build();
        }
        if (o.has("item_model")) {
            m.itemModel = key(o.get("item_model"));
        }
        if (o.has("equippable")) {
            JsonObject eq = o.getAsJsonObject("equippable");
            m.equippable = new EquippableComponentImpl(EquipmentSlot.valueOf(eq.get("slot").getAsString()),
                    eq.has("model") ? key(eq.get("model")) : null);
        }
        if (o.has("flags")) {
            o.getAsJsonArray("flags").forEach(f -> m.flags.add(ItemFlag.valueOf(f.getAsString())));
        }
        if (o.has("enchants")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("enchants").entrySet()) {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(e.getKey()));
                if (ench == null) {
                    throw new IllegalArgumentException("Unknown enchantment " + e.getKey());
                }
                m.enchants.put(ench, e.getValue().getAsInt());
            }
        }
        if (o.has("attributes")) {
            for (JsonElement el : o.getAsJsonArray("attributes")) {
                JsonObject j = el.getAsJsonObject();
                m.attributes.put(Attribute.valueOf(j.get("attribute").getAsString()), new AttributeModifier(
                        UUID.fromString(j.get("uuid").getAsString()), j.get("name").getAsString(), j.get("amount").getAsDouble(),
                        AttributeModifier.Operation.valueOf(j.get("operation").getAsString()),
                        j.has("slot") ? EquipmentSlot.valueOf(j.get("slot").getAsString()) : null));
            }
        }
        if (o.has("components")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                DataComponentType type = KEY_COMPONENTS.stream().filter(t -> t.getKey().asString().equals(e.getKey()))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown component " + e.getKey()));
                m.otherComponents.put(type, key(e.getValue()));
            }
        }
        if (o.has("pdc")) {
            try {
                m.pdc.readFromBytes(Base64.getDecoder().decode(o.get("pdc").getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (m instanceof LeatherArmorMetaImpl l && o.has("color")) {
            l.color = Color.fromRGB(o.get("color").getAsInt());
        }
        if (m instanceof PotionMetaImpl p) {
            if (o.has("color")) {
                p.color = Color.fromRGB(o.get("color").getAsInt());
            }
            if (o.has("effects")) {
                for (JsonElement el : o.getAsJsonArray("effects")) {
                    JsonObject j = el.getAsJsonObject();
                    PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(j.get("type").getAsString()));
                    if (type == null) {
                        throw new IllegalArgumentException("Unknown effect " + j.get("type"));
                    }
                    p.customEffects.add(new PotionEffect(type, j.get("duration").getAsInt(), j.get("amplifier").getAsInt(),
                            j.get("ambient").getAsBoolean(), j.get("particles").getAsBoolean(), j.get("icon").getAsBoolean()));
                }
            }
        }
    }

    private static NamespacedKey key(JsonElement e) {
        NamespacedKey k = NamespacedKey.fromString(e.getAsString());
        if (k == null) {
            throw new IllegalArgumentException("Malformed key " + e);
        }
        return k;
    }
}
