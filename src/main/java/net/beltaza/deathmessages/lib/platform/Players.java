/*
 * Player names for tab completion.
 */
package net.beltaza.deathmessages.lib.platform;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Players {

    private Players() {
    }

    /** Online players' names starting with prefix, case ignored, that the sender can see. */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String start = prefix.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(start))
                .toList();
    }
}
