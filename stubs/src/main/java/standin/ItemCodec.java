// Stand-in for Paper's ItemStack#serializeAsBytes/deserializeBytes codec.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
    private static final Gson GSON = new Gson();
    private static final GsonComponentSerializer TEXT = GsonComponentSerializer.gson();

    private ItemCodec() {
    }

    /**
     * Writes plain UTF-8 JSON, whereas Paper writes compressed NBT tagged with a data version, so
     * bytes from one cannot be read by the other.
     */
    public static byte[] encode(ItemStack stack) {
        JsonObject root = new JsonObject();
        root.addProperty("type", stack.getType().name());
        root.addProperty("amount", stack.getAmount());
        ItemMetaImpl meta = (ItemMetaImpl) stack.getItemMeta();
        if (meta != null && !meta.isEmpty()) {
            root.add("meta", writeMeta(meta));
        }
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * No data-version upgrade is applied on read, unlike Paper, which passes stored items through
     * the game's data fixers before building the stack.
     */
    public static ItemStack decode(byte[] bytes) {
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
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
        if (m.tooltipStyle != null) {
            o.addProperty("tooltip_style", m.tooltipStyle.asString());
        }
        if (!m.pdc.isEmpty()) {
            try {
                o.addProperty("pdc", Base64.getEncoder().encodeToString(m.pdc.serializeToBytes()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (m.color != null) {
            o.addProperty("color", m.color.asRGB());
        }
        if (m instanceof PotionMetaImpl p && !p.customEffects.isEmpty()) {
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
                m.enchants.put(Enchantment.getByKey(NamespacedKey.fromString(e.getKey())), e.getValue().getAsInt());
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
        if (o.has("tooltip_style")) {
            m.tooltipStyle = key(o.get("tooltip_style"));
        }
        if (o.has("pdc")) {
            try {
                m.pdc.readFromBytes(Base64.getDecoder().decode(o.get("pdc").getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (o.has("color")) {
            m.color = Color.fromRGB(o.get("color").getAsInt());
        }
        if (m instanceof PotionMetaImpl p && o.has("effects")) {
            for (JsonElement el : o.getAsJsonArray("effects")) {
                JsonObject j = el.getAsJsonObject();
                PotionEffectType type = PotionEffectType.getByKey(key(j.get("type")));
                p.customEffects.add(new PotionEffect(type, j.get("duration").getAsInt(), j.get("amplifier").getAsInt(),
                        j.get("ambient").getAsBoolean(), j.get("particles").getAsBoolean(), j.get("icon").getAsBoolean()));
            }
        }
    }

    private static NamespacedKey key(JsonElement e) {
        return NamespacedKey.fromString(e.getAsString());
    }
}
