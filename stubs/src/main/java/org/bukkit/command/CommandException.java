// Stand-in for the Bukkit API (org.bukkit.command.CommandException): a command threw while executing.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
