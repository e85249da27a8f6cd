package net.zenvanor.vortexpacks.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * MiniMessage helpers for chat messages and item names and lore. Placeholders become tag resolvers;
 * a null or empty placeholder list means none.
 */
public final class AdventureUtils {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private AdventureUtils() {
    }

    /**
     * Parses the MiniMessage text and sends it to the sender. Nothing is sent when either is null.
     */
    public static void sendMessage(String miniMessage, CommandSender sender) {
        if (miniMessage == null || sender == null) {
            return;
        }
        sender.sendMessage(parse(miniMessage, TagResolver.empty()));
    }

    public static void formatItemName(ItemMeta meta, String miniMessage) {
        formatItemName(meta, miniMessage, null);
    }

    /**
     * Sets the display name of the meta passed in. Italic is off unless the text turns it on. A
     * null meta or name leaves everything unchanged.
     */
    public static void formatItemName(ItemMeta meta, String miniMessage, List<MiniMessagePlaceholder> placeholders) {
        if (meta == null || miniMessage == null) {
            return;
        }
        meta.displayName(itemText(miniMessage, resolver(placeholders)));
    }

    /**
     * Sets the lore of the meta passed in, one component per line, italic off unless a line turns
     * it on. A null meta or line list leaves everything unchanged; a null line becomes empty.
     */
    public static void formatItemLore(ItemMeta meta, List<String> lines, List<MiniMessagePlaceholder> placeholders) {
        if (meta == null || lines == null) {
            return;
        }
        TagResolver resolver = resolver(placeholders);
        List<Component> lore = new ArrayList<>(lines.size());
        for (String line : lines) {
            lore.add(itemText(line == null ? "" : line, resolver));
        }
        meta.lore(lore);
    }

    private static Component itemText(String miniMessage, TagResolver resolver) {
        return parse(miniMessage, resolver).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static Component parse(String miniMessage, TagResolver resolver) {
        return MINI_MESSAGE.deserialize(miniMessage, resolver);
    }

    /**
     * Keys are lower-cased to form a valid tag name; a placeholder with a null or invalid key is
     * skipped, a null value counts as empty.
     */
    private static TagResolver resolver(List<MiniMessagePlaceholder> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) {
            return TagResolver.empty();
        }
        TagResolver.Builder builder = TagResolver.builder();
        for (MiniMessagePlaceholder placeholder : placeholders) {
            if (placeholder == null || placeholder.key() == null) {
                continue;
            }
            String value = placeholder.value() == null ? "" : placeholder.value();
            try {
                builder.resolver(Placeholder.parsed(placeholder.key().toLowerCase(Locale.ROOT), value));
            } catch (IllegalArgumentException ignored) {
                // not a valid tag name
            }
        }
        return builder.build();
    }
}
