package net.zenvanor.vortexpacks.core.command;

/** Marker for command classes with tab completers; the dispatcher does not need it. */
public interface CommandSuggester {
}
