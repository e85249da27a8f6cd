// Stand-in host: the command map (org.bukkit.command.CommandMap implementation).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * Labels and aliases are matched ignoring case; every command is also known as "fallbackPrefix:label".
 */
public final class CommandMapImpl implements CommandMap {
    private final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        for (Iterator<String> aliases = command.getAliases().iterator(); aliases.hasNext(); ) {
            if (!register(aliases.next().toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix)) {
                aliases.remove();
            }
        }
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        if (existing != null && existing != command && (isAlias || existing.getLabel().equalsIgnoreCase(label))) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command command : commands) {
            register(fallbackPrefix, command);
        }
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + line + "' in " + target, t);
        }
        return true;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Without a space: the labels starting with the text; otherwise the command's completions (the last word may be ""). */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) throws IllegalArgumentException {
        String line = cmdLine.startsWith("/") ? cmdLine.substring(1) : cmdLine;
        int space = line.indexOf(' ');
        if (space == -1) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            synchronized (this) {
                for (String label : knownCommands.keySet()) {
                    if (label.startsWith(prefix)) {
                        labels.add(label);
                    }
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return null;
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + line + "' in " + target, t);
        }
    }

    @Override
    public synchronized void clearCommands() {
        for (Command command : knownCommands.values()) {
            command.unregister(this);
        }
        knownCommands.clear();
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
