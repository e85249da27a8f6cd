package net.zenvanor.vortexpacks.core.text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.meta.ItemMeta;

/** MiniMessage for chat messages and item names and lore; placeholders become tag resolvers. */
public final class AdventureUtils {

    private AdventureUtils() {
    }

    public static void sendMessage(String miniMessage, CommandSender sender) {
        sender.sendMessage(MiniMessage.miniMessage().deserialize(miniMessage));
    }

    public static void formatItemName(ItemMeta meta, String miniMessage) {
        formatItemName(meta, miniMessage, List.of());
    }

    /** Sets the display name on the meta passed in, italic off unless the text turns it on. */
    public static void formatItemName(ItemMeta meta, String miniMessage, List<MiniMessagePlaceholder> placeholders) {
        meta.displayName(itemText(miniMessage, resolver(placeholders)));
    }

    /** Sets the lore on the meta passed in, one line each, italic off unless a line turns it on. */
    public static void formatItemLore(ItemMeta meta, List<String> lines, List<MiniMessagePlaceholder> placeholders) {
        TagResolver resolver = resolver(placeholders);
        List<Component> lore = new ArrayList<>(lines.size());
        for (String line : lines) {
            lore.add(itemText(line, resolver));
        }
        meta.lore(lore);
    }

    private static Component itemText(String miniMessage, TagResolver resolver) {
        return MiniMessage.miniMessage().deserialize(miniMessage, resolver)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static TagResolver resolver(List<MiniMessagePlaceholder> placeholders) {
        TagResolver.Builder builder = TagResolver.builder();
        if (placeholders != null) {
            for (MiniMessagePlaceholder placeholder : placeholders) {
                builder.resolver(Placeholder.parsed(placeholder.key(), placeholder.value()));
            }
        }
        return builder.build();
    }
}
