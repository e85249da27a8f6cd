package net.zenvanor.vortexpacks.core.text;

/** The tag {@code <key>} is replaced by {@code value} (itself MiniMessage). */
public record MiniMessagePlaceholder(String key, String value) {
}
