/*
 * Dispatches one annotated command object by reflection. The constructor collects its base,
 * sub-command and tab-complete methods. execute takes the first sorted route whose words match the
 * typed words in count and content, binds its parameters and invokes it. tabComplete walks the
 * same routes to suggest the word being typed. Routes are sorted once and never change, so
 * matching order and suggestion order both follow that sort; when no route fits, either the base
 * method runs or usage lines are shown for routes sharing the first word.
 */
package net.zenvanor.vortexpacks.core.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.zenvanor.vortexpacks.core.command.annotation.BaseCommand;
import net.zenvanor.vortexpacks.core.command.annotation.Command;
import net.zenvanor.vortexpacks.core.command.annotation.Param;
import net.zenvanor.vortexpacks.core.command.annotation.Sender;
import net.zenvanor.vortexpacks.core.command.annotation.SubCommand;
import net.zenvanor.vortexpacks.core.command.annotation.TabComplete;
import net.zenvanor.vortexpacks.core.text.AdventureUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Bukkit command for one {@link Command} class: each {@link SubCommand} pattern matches as many words,
 * literals ignoring case, {@code {name}} any word bound to {@code @Param("name")}.
 */
public class CommandHandler extends org.bukkit.command.Command {

    /**
     * Every reflective call runs on this object; the plugin is used only for its logger.
     */
    private final Object handler;
    private final Plugin plugin;
    /**
     * If several public methods carry BaseCommand, the one getMethods lists last is kept. It is
     * invoked with the sender as its only argument, so it must take exactly one CommandSender
     * parameter.
     */
    private Method baseMethod;
    private final List<Route> routes = new ArrayList<>();
    /**
     * Keyed by placeholder name; a second TabComplete method for the same name replaces the first.
     */
    private final Map<String, Method> completers = new HashMap<>();

    public CommandHandler(Object handler, Plugin plugin) {
        // Registers under the Command value with an empty description, the usage "/<value>", and
        // the declared aliases copied into a mutable list.
        super(handler.getClass().getAnnotation(Command.class).value(), "",
                "/" + handler.getClass().getAnnotation(Command.class).value(),
                new ArrayList<>(Arrays.asList(handler.getClass().getAnnotation(Command.class).aliases())));
        this.handler = handler;
        this.plugin = plugin;
        // getMethods returns only public methods, inherited ones included, so a non-public
        // annotated method is never routed.
        for (Method method : handler.getClass().getMethods()) {
            if (method.isAnnotationPresent(BaseCommand.class)) {
                baseMethod = method;
            }
            SubCommand sub = method.getAnnotation(SubCommand.class);
            if (sub != null) {
                // Trimming first keeps split from yielding an empty leading word: "  give {player}
                // {item} " becomes give, {player}, {item}.
                routes.add(new Route(method, sub.value().trim().split("\\s+")));
            }
            TabComplete tab = method.getAnnotation(TabComplete.class);
            if (tab != null) {
                completers.put(tab.param(), method);
            }
        }
        // Method order is unspecified: sort so usage lines and suggestions come in a stable order.
        routes.sort(Comparator.comparing(route -> String.join(" ", route.words()), String.CASE_INSENSITIVE_ORDER));
    }

    /** The name inside {@code {name}}, or null for a literal word. */
    private static String placeholderName(String word) {
        // Needs at least one character between the braces: "{}" counts as a literal word, while
        // "{item}" gives item.
        return word.length() > 2 && word.startsWith("{") && word.endsWith("}") ? word.substring(1, word.length() - 1) : null;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A bare command runs the base method.
        if (args.length == 0) {
            invoke(baseMethod, new Object[] {sender}, sender, label, args);
            return true;
        }
        // The first match in sorted order wins. Letters sort before '{', so "give all {item}" is
        // tried before "give {player} {item}", and typing give all sword reaches the literal
        // route.
        for (Route route : routes) {
            if (route.words().length == args.length && matchesPrefix(route, args, args.length)) {
                Object[] values = bind(route, sender, args);
                // Null means bind has already told the sender that a player was missing; the
                // command still counts as handled.
                if (values != null) {
                    invoke(route.method(), values, sender, label, args);
                }
                return true;
            }
        }
        // Routes sharing only the first word get usage lines. With no such route the typed words
        // are unknown, and the base method runs instead.
        List<Route> sameFirstWord = routes.stream().filter(route -> route.words()[0].equalsIgnoreCase(args[0])).toList();
        if (sameFirstWord.isEmpty()) {
            invoke(baseMethod, new Object[] {sender}, sender, label, args);
        }
        for (Route route : sameFirstWord) {
            // Example line: /vp give <player> <item>, with placeholders shown in angle brackets.
            StringBuilder line = new StringBuilder("/").append(label);
            for (String word : route.words()) {
                String name = placeholderName(word);
                line.append(' ').append(name == null ? word : "<" + name + ">");
            }
            AdventureUtils.sendMessage("<red>Usage: " + escape(line.toString()), sender);
        }
        // Always true, so Bukkit never adds its own usage message.
        return true;
    }

    /** Whether words {@code 0..count-1} of the pattern match the typed words. */
    private static boolean matchesPrefix(Route route, String[] args, int count) {
        // Literal words compare ignoring case; a placeholder position accepts any word.
        for (int i = 0; i < count; i++) {
            String word = route.words()[i];
            if (placeholderName(word) == null && !word.equalsIgnoreCase(args[i])) {
                return false;
            }
        }
        return true;
    }

    private void invoke(Method method, Object[] values, CommandSender sender, String label, String[] args) {
        try {
            method.invoke(handler, values);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // The cause of an InvocationTargetException is logged, so the console shows what the
            // command method itself threw.
            plugin.getLogger().log(Level.SEVERE, "Error while running /" + label + " " + String.join(" ", args),
                    e.getCause() == null ? e : e.getCause());
            AdventureUtils.sendMessage("<red>An error occurred while running this command. See the console for details.", sender);
        }
    }

    /** Arguments for a sub-command method, or null when a player was not found (the sender is told). */
    private Object[] bind(Route route, CommandSender sender, String[] args) {
        Parameter[] parameters = route.method().getParameters();
        Object[] values = new Object[parameters.length];
        // @Sender parameters get the sender. Every other parameter needs @Param naming a
        // placeholder of the pattern.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isAnnotationPresent(Sender.class)) {
                values[i] = sender;
                continue;
            }
            // A matched route has as many words as args, so the placeholder's position in the
            // pattern is also the index of its typed word.
            String word = args[route.indexOf(parameters[i].getAnnotation(Param.class).value())];
            if (Player.class.isAssignableFrom(parameters[i].getType())) {
                // The exact name is tried before Bukkit's looser lookup, so an exact match beats a
                // partial one.
                Player player = Bukkit.getPlayerExact(word);
                if (player == null) {
                    player = Bukkit.getPlayer(word);
                }
                if (player == null) {
                    AdventureUtils.sendMessage("<red>Player not found: " + escape(word), sender);
                    return null;
                }
                values[i] = player;
            } else {
                // Any parameter that is not a Player receives the raw typed word, so it must
                // accept a String.
                values[i] = word;
            }
        }
        return values;
    }

    private static String escape(String text) {
        // Escapes tags, so a typed word or player name shows literally instead of being parsed as
        // MiniMessage.
        return MiniMessage.miniMessage().escapeTags(text);
    }

    /**
     * Suggestions for the last word: matching literal words (declared spelling) and the results of the
     * {@link TabComplete} method of a placeholder, in pattern order without duplicates, not filtered again.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) {
            return new ArrayList<>();
        }
        // Index of the word being typed; the words before it must already match a route for that
        // route to contribute.
        int k = args.length - 1;
        String current = args[k];
        Set<String> suggestions = new LinkedHashSet<>();
        Set<String> completed = new HashSet<>();
        for (Route route : routes) {
            // Only routes long enough to have a word at position k, and whose earlier words match,
            // are considered.
            if (route.words().length <= k || !matchesPrefix(route, args, k)) {
                continue;
            }
            String word = route.words()[k];
            String name = placeholderName(word);
            if (name == null) {
                if (word.toLowerCase(Locale.ROOT).startsWith(current.toLowerCase(Locale.ROOT))) {
                    suggestions.add(word);
                }
            } else if (completers.containsKey(name) && completed.add(name)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<String> result = (List<String>) completers.get(name).invoke(handler, current);
                    // The LinkedHashSet drops duplicates while keeping the order in which
                    // suggestions were first seen.
                    suggestions.addAll(result);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    plugin.getLogger().log(Level.WARNING, "Tab completer for " + name + " failed", e);
                }
            }
        }
        return new ArrayList<>(suggestions);
    }

    /** One pattern of a sub-command method, split into words. */
    private record Route(Method method, String[] words) {

        int indexOf(String placeholder) {
            // Position of {placeholder} among the words, found by exact string match.
            return Arrays.asList(words).indexOf("{" + placeholder + "}");
        }
    }
}
