package net.zenvanor.vortexpacks.core.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import net.zenvanor.vortexpacks.core.command.annotation.Current;
import net.zenvanor.vortexpacks.core.command.annotation.Param;
import net.zenvanor.vortexpacks.core.command.annotation.Sender;
import net.zenvanor.vortexpacks.core.command.annotation.SubCommand;
import net.zenvanor.vortexpacks.core.command.annotation.TabArgs;
import net.zenvanor.vortexpacks.core.command.annotation.TabComplete;
import net.zenvanor.vortexpacks.core.command.annotation.TabIndex;
import net.zenvanor.vortexpacks.core.text.AdventureUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Bukkit command for one {@link Command} class. Each {@link SubCommand} value is a pattern of
 * words: literal words are matched ignoring case, {@code {name}} matches any one word and is bound
 * to the parameter with {@code @Param("name")}. {@link BaseCommand} runs for no words and for an
 * unknown first word; a known first word with the wrong number of words gets its usage lines.
 */
public class CommandHandler extends org.bukkit.command.Command {

    private static final String ERROR_MESSAGE = "<red>An error occurred while running this command. See the console for details.";

    private final Object handler;
    private final Plugin plugin;
    private final List<ParameterResolver<?>> resolvers;
    private final Method baseMethod;
    private final List<Route> routes = new ArrayList<>();
    private final List<Completer> completers = new ArrayList<>();

    public CommandHandler(Object handler, Plugin plugin, List<ParameterResolver<?>> resolvers) {
        super(annotation(handler).value(), describe(handler.getClass()), "/" + annotation(handler).value(),
                new ArrayList<>(Arrays.asList(annotation(handler).aliases())));
        this.handler = handler;
        this.plugin = plugin;
        this.resolvers = resolvers == null ? List.of() : List.copyOf(resolvers);

        Method base = null;
        for (Method method : collectMethods(handler.getClass())) {
            if (method.isAnnotationPresent(BaseCommand.class) && base == null) {
                base = method;
            }
            SubCommand sub = method.getAnnotation(SubCommand.class);
            if (sub != null) {
                addRoute(method, sub.value());
                for (String alias : sub.aliases()) {
                    addRoute(method, alias);
                }
            }
            TabComplete tab = method.getAnnotation(TabComplete.class);
            if (tab != null) {
                completers.add(new Completer(method, tab.command(), tab.param(), tab.argIndex()));
            }
        }
        this.baseMethod = base;
        // Declared-method order is unspecified, so routes and completers are sorted to keep
        // suggestions and tie-breaks stable.
        routes.sort(Comparator.comparing(Route::pattern, String.CASE_INSENSITIVE_ORDER));
        completers.sort(Comparator.comparing((Completer c) -> c.method().getName())
                .thenComparing(c -> c.method().getParameterCount()));
    }

    private static Command annotation(Object handler) {
        Command command = handler.getClass().getAnnotation(Command.class);
        if (command == null) {
            throw new IllegalArgumentException(handler.getClass().getName() + " is not annotated with @Command");
        }
        return command;
    }

    private static String describe(Class<?> type) {
        for (Method method : collectMethods(type)) {
            BaseCommand base = method.getAnnotation(BaseCommand.class);
            if (base != null) {
                return base.description();
            }
        }
        return "";
    }

    /**
     * Methods of the class and its superclasses; an overridden method is taken once, from the most
     * specific class.
     */
    private static List<Method> collectMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (!seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // public methods stay callable
                }
                methods.add(method);
            }
        }
        return methods;
    }

    private void addRoute(Method method, String pattern) {
        String trimmed = pattern == null ? "" : pattern.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        Map<String, Integer> params = new HashMap<>();
        int literals = 0;
        for (int i = 0; i < words.length; i++) {
            String name = placeholderName(words[i]);
            if (name == null) {
                literals++;
            } else {
                params.putIfAbsent(name, i);
            }
        }
        routes.add(new Route(method, trimmed, words, literals, params));
    }

    /**
     * The name inside {@code {name}}, or null for a literal word.
     */
    private static String placeholderName(String word) {
        if (word.length() > 2 && word.startsWith("{") && word.endsWith("}")) {
            return word.substring(1, word.length() - 1);
        }
        return null;
    }

    // ------------------------------------------------------------------ execution

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        String[] words = args == null ? new String[0] : args;
        if (words.length == 0) {
            runBase(sender, label, words);
            return true;
        }

        Route route = findRoute(words);
        if (route == null) {
            List<Route> sameFirstWord = new ArrayList<>();
            for (Route r : routes) {
                if (placeholderName(r.words()[0]) == null && r.words()[0].equalsIgnoreCase(words[0])) {
                    sameFirstWord.add(r);
                }
            }
            if (sameFirstWord.isEmpty()) {
                runBase(sender, label, words);
            } else {
                sendUsage(sender, label, sameFirstWord);
            }
            return true;
        }

        Object[] values = bind(route.method(), route, sender, words);
        if (values != null) {
            invoke(route.method(), values, sender, label, words);
        }
        return true;
    }

    /**
     * The pattern with exactly as many words as typed whose literal words all match; with several,
     * the one with the most literal words (the first in pattern order on a tie).
     */
    private Route findRoute(String[] args) {
        Route best = null;
        for (Route route : routes) {
            if (route.words().length != args.length || !matchesPrefix(route, args, args.length)) {
                continue;
            }
            if (best == null || route.literals() > best.literals()) {
                best = route;
            }
        }
        return best;
    }

    /**
     * Whether words {@code 0..count-1} of the pattern match the typed words.
     */
    private static boolean matchesPrefix(Route route, String[] args, int count) {
        for (int i = 0; i < count; i++) {
            String word = route.words()[i];
            if (placeholderName(word) == null && !word.equalsIgnoreCase(args[i])) {
                return false;
            }
        }
        return true;
    }

    private void runBase(CommandSender sender, String label, String[] args) {
        if (baseMethod == null) {
            sendUsage(sender, label, routes);
            return;
        }
        Object[] values = bind(baseMethod, null, sender, args);
        if (values != null) {
            invoke(baseMethod, values, sender, label, args);
        }
    }

    private void sendUsage(CommandSender sender, String label, List<Route> usable) {
        for (Route route : usable) {
            StringBuilder line = new StringBuilder("/").append(label);
            for (String word : route.words()) {
                String name = placeholderName(word);
                line.append(' ').append(name == null ? word : "<" + name + ">");
            }
            AdventureUtils.sendMessage("<red>Usage: " + escape(line.toString()), sender);
        }
    }

    private void invoke(Method method, Object[] values, CommandSender sender, String label, String[] args) {
        Runnable call = () -> {
            try {
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null : handler, values);
            } catch (InvocationTargetException e) {
                fail(sender, label, args, e.getCause() == null ? e : e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                fail(sender, label, args, e);
            }
        };
        if (Bukkit.getServer() == null || Bukkit.isPrimaryThread()) {
            call.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, call);
        }
    }

    private void fail(CommandSender sender, String label, String[] args, Throwable error) {
        plugin.getLogger().log(Level.SEVERE, "Error while running /" + label
                + (args.length == 0 ? "" : " " + String.join(" ", args)), error);
        AdventureUtils.sendMessage(ERROR_MESSAGE, sender);
    }

    /**
     * Arguments for a command method, or null when a value could not be converted (the sender has
     * then been told why).
     */
    private Object[] bind(Method method, Route route, CommandSender sender, String[] args) {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        int positional = 0;
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Class<?> type = parameter.getType();
            if (parameter.isAnnotationPresent(Sender.class)) {
                if (!type.isInstance(sender)) {
                    AdventureUtils.sendMessage(Player.class.isAssignableFrom(type)
                            ? "<red>This command can only be used by players."
                            : "<red>This command cannot be used by " + escape(sender.getName()) + ".", sender);
                    return null;
                }
                values[i] = sender;
                continue;
            }
            if (parameter.isAnnotationPresent(TabArgs.class)) {
                values[i] = args.clone();
                continue;
            }
            if (parameter.isAnnotationPresent(TabIndex.class)) {
                values[i] = args.length - 1;
                continue;
            }

            Param param = parameter.getAnnotation(Param.class);
            String name = param != null && !param.value().isEmpty() ? param.value()
                    : parameter.isNamePresent() ? parameter.getName() : null;
            Integer index = route == null || name == null ? null : route.params().get(name);
            if (index == null && param == null && route != null && !parameter.isNamePresent()) {
                // Compiled without -parameters: unnamed parameters take the placeholders in order.
                index = nthPlaceholder(route, positional);
            }
            if (param == null) {
                positional++;
            }
            if (index == null) {
                if (param == null && type.isInstance(sender)) {
                    values[i] = sender;
                } else {
                    values[i] = defaultValue(type);
                }
                continue;
            }

            Converted converted = convert(args[index], type, name == null ? "argument" : name, sender, method);
            if (converted == null) {
                return null;
            }
            values[i] = converted.value();
        }
        return values;
    }

    private static Integer nthPlaceholder(Route route, int n) {
        int seen = 0;
        for (int i = 0; i < route.words().length; i++) {
            if (placeholderName(route.words()[i]) != null && seen++ == n) {
                return i;
            }
        }
        return null;
    }

    private record Converted(Object value) {
    }

    /**
     * Converts one typed word, or returns null after telling the sender why it could not.
     */
    private Converted convert(String word, Class<?> type, String name, CommandSender sender, Method method) {
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            return new Converted(word);
        }
        if (Player.class.isAssignableFrom(type)) {
            Player player = Bukkit.getPlayerExact(word);
            if (player == null) {
                player = Bukkit.getPlayer(word);
            }
            if (player == null || !type.isInstance(player)) {
                AdventureUtils.sendMessage("<red>Player not found: " + escape(word), sender);
                return null;
            }
            return new Converted(player);
        }
        for (ParameterResolver<?> resolver : resolvers) {
            if (!resolver.supports(type)) {
                continue;
            }
            Object value;
            try {
                value = resolver.resolve(word);
            } catch (RuntimeException e) {
                value = null;
            }
            if (value == null || !wrap(type).isInstance(value)) {
                AdventureUtils.sendMessage("<red>Invalid " + escape(name) + ": " + escape(word), sender);
                return null;
            }
            return new Converted(value);
        }
        plugin.getLogger().severe("No resolver for parameter type " + type.getName() + " of "
                + method.getDeclaringClass().getName() + "#" + method.getName());
        AdventureUtils.sendMessage(ERROR_MESSAGE, sender);
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        return 0;
    }

    private static String escape(String text) {
        return MiniMessage.miniMessage().escapeTags(text == null ? "" : text);
    }

    // ------------------------------------------------------------------ tab completion

    /**
     * Suggestions for the last word: literal words that start with it (ignoring case, declared
     * spelling kept) and the results of the {@link TabComplete} methods for placeholders, merged in
     * pattern order without duplicates and not filtered again. Never null.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args == null || args.length == 0) {
            return new ArrayList<>();
        }
        int k = args.length - 1;
        String[] words = args.clone();
        for (int i = 0; i < words.length; i++) {
            if (words[i] == null) {
                words[i] = "";
            }
        }
        String current = words[k];
        String currentLower = current.toLowerCase(Locale.ROOT);

        Set<String> suggestions = new LinkedHashSet<>();
        Set<Method> called = new HashSet<>();
        for (Route route : routes) {
            if (route.words().length <= k || !matchesPrefix(route, words, k)) {
                continue;
            }
            String word = route.words()[k];
            String name = placeholderName(word);
            if (name == null) {
                if (word.toLowerCase(Locale.ROOT).startsWith(currentLower)) {
                    suggestions.add(word);
                }
                continue;
            }
            for (Completer completer : completers) {
                if (completer.accepts(route, name, k) && called.add(completer.method())) {
                    addAll(suggestions, complete(completer.method(), sender, words, k, current));
                }
            }
        }
        return new ArrayList<>(suggestions);
    }

    private Object complete(Method method, CommandSender sender, String[] args, int k, String current) {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Class<?> type = parameter.getType();
            if (parameter.isAnnotationPresent(Current.class)) {
                values[i] = current;
            } else if (parameter.isAnnotationPresent(TabArgs.class)) {
                values[i] = args.clone();
            } else if (parameter.isAnnotationPresent(TabIndex.class)) {
                values[i] = k;
            } else if (parameter.isAnnotationPresent(Sender.class) || CommandSender.class.isAssignableFrom(type)) {
                values[i] = type.isInstance(sender) ? sender : null;
            } else if (type == String.class) {
                values[i] = current;
            } else if (type == String[].class) {
                values[i] = args.clone();
            } else if (type == int.class || type == Integer.class) {
                values[i] = k;
            } else {
                values[i] = defaultValue(type);
            }
        }
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : handler, values);
        } catch (InvocationTargetException e) {
            plugin.getLogger().log(Level.WARNING, "Tab completer " + method.getName() + " failed",
                    e.getCause() == null ? e : e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            plugin.getLogger().log(Level.WARNING, "Tab completer " + method.getName() + " failed", e);
        }
        return null;
    }

    private static void addAll(Set<String> suggestions, Object result) {
        if (result instanceof Collection<?> collection) {
            for (Object value : collection) {
                if (value != null) {
                    suggestions.add(value.toString());
                }
            }
        } else if (result instanceof String[] array) {
            for (String value : array) {
                if (value != null) {
                    suggestions.add(value);
                }
            }
        }
    }

    // ------------------------------------------------------------------ model

    /**
     * One pattern of a sub-command method: its words, how many are literal, and the index of each
     * placeholder name.
     */
    private record Route(Method method, String pattern, String[] words, int literals, Map<String, Integer> params) {
    }

    /**
     * A {@link TabComplete} method. {@code param} restricts it to that placeholder, {@code command}
     * to patterns whose first literal word or method name is that, {@code argIndex} to that word
     * index; empty or -1 means no restriction.
     */
    private record Completer(Method method, String command, String param, int argIndex) {

        boolean accepts(Route route, String placeholder, int index) {
            if (!param.isEmpty() && !param.equals(placeholder)) {
                return false;
            }
            if (argIndex >= 0 && argIndex != index) {
                return false;
            }
            if (!command.isEmpty()) {
                String first = placeholderName(route.words()[0]) == null ? route.words()[0] : null;
                return command.equalsIgnoreCase(first) || command.equalsIgnoreCase(route.method().getName());
            }
            return true;
        }
    }
}
