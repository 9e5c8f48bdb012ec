// Stand-in for PlaceholderAPI: an expansion answers %identifier_params% for a player.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for the params, or null where this expansion does not know them. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with the loaded PlaceholderAPI; false where it is missing or the identifier is taken. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin placeholders
                && placeholders.register(this);
    }
}
