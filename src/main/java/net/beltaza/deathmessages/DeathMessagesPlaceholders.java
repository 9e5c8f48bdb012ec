/*
 * Answers placeholder requests by reading the player's entry in the plugin store. tracked works
 * without a player; visible and hidden combine the stored choice with server-side silencing for
 * online players, and the last_death names read the stored death point. Unknown names return null,
 * which PlaceholderAPI treats as not handled.
 */
package net.beltaza.deathmessages;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** PlaceholderAPI expansion providing {@code %skdeathmessages_*%}. */
public final class DeathMessagesPlaceholders extends PlaceholderExpansion {

    private final DeathMessagesPlugin plugin;

    private DeathMessagesPlaceholders(DeathMessagesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Construct and register in one step; {@link #register()} does the hooking. */
    static boolean register(DeathMessagesPlugin plugin) {
        return new DeathMessagesPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skdeathmessages";
    }

    @Override
    public String getAuthor() {
        return "Acme Plugins";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered across reloads of the placeholder library.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Names are matched ignoring case, so LAST_DEATH_X works as well.
        String placeholder = params.toLowerCase(Locale.ROOT);
        if (placeholder.equals("tracked")) return String.valueOf(plugin.store().size());
        if (player == null) return "";

        ViewerStore.Entry record = plugin.store().get(player.getUniqueId());
        switch (placeholder) {
            case "visible": return String.valueOf(!silenced(player, record));
            case "hidden":  return String.valueOf(silenced(player, record));
            default:        break;
        }

        // A name like last_deathfoo passes this prefix check and ends in the switch default,
        // returning null.
        if (!placeholder.startsWith("last_death")) return null;
        // Every last_death variant, including last_death_at, returns the no-death-point text when
        // no point is stored.
        if (!record.hasDeathPoint()) return plugin.noDeathPoint();
        return switch (placeholder) {
            // World and the three coordinates, joined with single spaces.
            case "last_death"       -> record.world() + " " + record.x() + " " + record.y() + " " + record.z();
            case "last_death_world" -> record.world();
            case "last_death_x"     -> String.valueOf(record.x());
            case "last_death_y"     -> String.valueOf(record.y());
            case "last_death_z"     -> String.valueOf(record.z());
            case "last_death_at"    -> plugin.when(record.at());
            default                 -> null;
        };
    }

    /** Hidden by the player's own choice, or silenced by the server while online. */
    private boolean silenced(OfflinePlayer player, ViewerStore.Entry record) {
        if (record.hidden()) return true;
        // Server silencing is checked only for online players; an offline player counts as visible
        // unless they hid themselves.
        Player online = player.getPlayer();
        return online != null && plugin.silenced(online);
    }
}
