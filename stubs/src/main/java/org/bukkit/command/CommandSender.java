// Stand-in for the Paper API (org.bukkit.command.CommandSender): who runs a command; an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    /** The stand-in grants every permission (no permission system). */
    default boolean hasPermission(String permission) {
        return true;
    }
}
