// Stand-in for the Bukkit API (org.bukkit.command.CommandMap): the registered commands by label and alias.
package org.bukkit.command;

public interface CommandMap {
    /** Registers under the command's name and aliases, and always under "fallbackPrefix:label". */
    boolean register(String fallbackPrefix, Command command);
}
