// Stand-in for the Bukkit API (org.bukkit.command.CommandMap): the registered commands by label and alias.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    /** Registers under the command's name and aliases, and always under "fallbackPrefix:label". */
    boolean register(String fallbackPrefix, Command command);

    boolean register(String label, String fallbackPrefix, Command command);

    void registerAll(String fallbackPrefix, List<Command> commands);

    /** Runs a command line (no leading slash); false when no such command. */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    Command getCommand(String name);

    List<String> tabComplete(CommandSender sender, String cmdLine) throws IllegalArgumentException;

    void clearCommands();

    Map<String, Command> getKnownCommands();
}
