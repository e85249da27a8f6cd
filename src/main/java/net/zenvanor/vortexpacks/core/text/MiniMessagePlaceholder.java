package net.zenvanor.vortexpacks.core.text;

/**
 * A MiniMessage placeholder: the tag {@code <key>} is replaced by {@code value}, which may itself
 * contain MiniMessage formatting.
 */
public record MiniMessagePlaceholder(String key, String value) {
}
