// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): expansion registry and %identifier_params% filling.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/**
 * A placeholder whose expansion is unknown or answers null stays as written.
 */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = getExpansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    // ---- registry used by PlaceholderExpansion and the stand-in server ----

    public static PlaceholderExpansion getExpansion(String identifier) {
        synchronized (EXPANSIONS) {
            return identifier == null ? null : EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
        }
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isEmpty() || identifier.contains("_") || identifier.contains("%")) {
            return false;
        }
        synchronized (EXPANSIONS) {
            EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        }
        return true;
    }

    /** Drops every expansion (the stand-in server does this when it starts and stops). */
    public static void unregisterAll() {
        synchronized (EXPANSIONS) {
            EXPANSIONS.clear();
        }
    }
}
