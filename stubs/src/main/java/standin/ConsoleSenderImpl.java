// Stand-in host: the console. Records every message as plain text and prints it as "[-> CONSOLE] text".
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSenderImpl implements ConsoleCommandSender {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[-> CONSOLE] " + message);
    }

    /** Every Adventure sendMessage variant ends here. */
    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** The messages received so far (live list). */
    public List<String> getMessages() {
        return messages;
    }
}
