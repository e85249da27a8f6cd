// Stand-in host: the command map (org.bukkit.command.CommandMap implementation).
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

// Labels and aliases are matched ignoring case; every command is also known as "fallbackPrefix:label".
public final class CommandMapImpl implements CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        command.getAliases().forEach(alias -> knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        return knownCommands.putIfAbsent(label, command) == null;
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** False when the first word names no command. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The command's completions of the last word (which may be ""); empty without a command and a space. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        return target == null || parts.length == 1 ? List.of()
                : target.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }
}
