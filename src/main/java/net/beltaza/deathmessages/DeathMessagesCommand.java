/*
 * Handles the plugin command: the first argument picks reload, on, off, toggle or where, and
 * anything else gives a status and usage reply. Tab completion offers the same verbs. Each branch
 * checks its own permission and answers through the plugin's message keys. Visibility choices and
 * death points are read and written through the plugin's store, keyed by player UUID.
 */
package net.beltaza.deathmessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.deathmessages.lib.platform.Players;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DeathMessagesCommand implements CommandExecutor, TabCompleter {

    private final DeathMessagesPlugin plugin;

    public DeathMessagesCommand(DeathMessagesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The verb is matched ignoring case, and no argument or an unknown verb shows status.
        String verb = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "reload" -> reload(sender);
            // on means shown, so it passes false to hide; off passes true, and toggle passes null
            // so the stored state is flipped.
            case "on"     -> visibility(sender, false);
            case "off"    -> visibility(sender, true);
            case "toggle" -> visibility(sender, null);
            case "where"  -> where(sender, args.length > 1 ? args[1] : null);
            default       -> status(sender);
        }
        // Always true, so the server never adds its own usage reply.
        return true;
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("skdeathmessages.admin")) {
            plugin.message(sender, "no-permission");
            return;
        }
        plugin.reload();
        plugin.message(sender, "reloaded");
    }

    private void visibility(CommandSender sender, Boolean force) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return;
        }
        if (!player.hasPermission("skdeathmessages.toggle")) {
            plugin.message(sender, "no-permission");
            return;
        }
        UUID uuid = player.getUniqueId();
        // The flag returned by the store picks the hidden or shown reply.
        boolean hidden = force == null ? plugin.store().toggle(uuid, player.getName()) : plugin.store().hide(uuid, player.getName(), force);
        plugin.message(player, hidden ? "hidden" : "shown");
        // Tell the player when the server keeps them muted regardless.
        if (!hidden && plugin.silenced(player)) plugin.message(player, "muted-by-server");
    }

    /** Show where the sender, or a named player, last died. */
    private void where(CommandSender sender, String name) {
        // A name equal to the sender's own, ignoring case, counts as self and needs only the
        // locate permission; the console must name someone else.
        boolean self = name == null || (sender instanceof Player p && p.getName().equalsIgnoreCase(name));
        if (self && !(sender instanceof Player)) {
            plugin.message(sender, "players-only");
            return;
        }
        if (!sender.hasPermission(self ? "skdeathmessages.locate" : "skdeathmessages.locate.others")) {
            plugin.message(sender, "no-permission");
            return;
        }

        UUID uuid;
        String who;
        if (self) {
            Player player = (Player) sender;
            uuid = player.getUniqueId();
            who = player.getName();
        } else {
            // Other players are found by name through the store, and an unknown name gets its own
            // reply.
            uuid = plugin.store().uuidOf(name);
            who = name;
            if (uuid == null) {
                plugin.message(sender, "where-unknown", Map.of("player", name));
                return;
            }
        }

        ViewerStore.Entry point = plugin.store().get(uuid);
        // Without a stored death point the reply differs for self and for others.
        if (!point.hasDeathPoint()) {
            plugin.message(sender, self ? "where-none-self" : "where-none-other", Map.of("player", who));
            return;
        }
        plugin.message(sender, self ? "where-self" : "where-other", Map.of(
                "player", point.name().isEmpty() ? who : point.name(),
                "world", point.world(),
                "x", String.valueOf(point.x()),
                "y", String.valueOf(point.y()),
                "z", String.valueOf(point.z()),
                "when", point.at() > 0 ? plugin.when(point.at()) : plugin.noDeathPoint()));
    }

    private void status(CommandSender sender) {
        if (sender instanceof Player player) {
            // Players see their current state first; the console gets only the usage lines.
            plugin.message(player, plugin.silenced(player) ? "hidden" : "shown");
        }
        plugin.messageList(sender, "usage");
        if (sender.hasPermission("skdeathmessages.admin")) plugin.line(sender, "usage-admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            for (String verb : new String[] { "on", "off", "toggle", "where", "reload" }) {
                // reload is left out of completion for senders without the admin permission, the
                // same one reload checks.
                if (verb.equals("reload") && !sender.hasPermission("skdeathmessages.admin")) continue;
                if (verb.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(verb);
            }
            return out;
        }
        // Names are offered for the second argument only after where, and only to senders allowed
        // to locate others.
        if (args.length == 2 && args[0].equalsIgnoreCase("where") && sender.hasPermission("skdeathmessages.locate.others")) {
            out.addAll(Players.visibleNames(sender, args[1]));
        }
        return out;
    }
}
