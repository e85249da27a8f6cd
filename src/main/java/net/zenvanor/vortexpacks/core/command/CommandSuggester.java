package net.zenvanor.vortexpacks.core.command;

/**
 * Marker for command classes that provide tab completion through
 * {@link net.zenvanor.vortexpacks.core.command.annotation.TabComplete} methods. It declares nothing;
 * the dispatcher finds completers by their annotation whether or not a class implements it.
 */
public interface CommandSuggester {
}
