// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): placeholders of one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/**
 * Answers %<identifier>_<params>% through onRequest.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Registers (replacing an expansion with the same identifier); false when it cannot register. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }
}
