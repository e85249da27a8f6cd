// Stand-in for the Bukkit API (org.bukkit.command.Command): a command with a name, aliases and handlers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> activeAliases;

    /**
     * Description and usage are dropped, unlike Bukkit.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.activeAliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        // Empty, where Bukkit completes online player names.
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return activeAliases;
    }
}
