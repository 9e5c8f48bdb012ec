// Stand-in for PlaceholderAPI, built into the stand-in server: a plugin named PlaceholderAPI that
// registers expansions and fills %identifier_params% through them. Console command:
// papi parse <player> <text>.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    /** This plugin's plugin.yml. */
    public static final String DESCRIPTION = "name: PlaceholderAPI\nmain: " + PlaceholderAPIPlugin.class.getName()
            + "\nversion: stand-in\ncommands:\n  papi: {}\n";

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** The text with every placeholder that a registered expansion answers filled in. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the parse subcommand is handled here, and anything else gets the usage line;
        // PlaceholderAPI's own papi command also has other subcommands, such as list and reload.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("usage: papi parse <player> <text>");
        } else {
            sender.sendMessage(setPlaceholders(Bukkit.getOfflinePlayer(args[1]),
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        }
        return true;
    }
}
