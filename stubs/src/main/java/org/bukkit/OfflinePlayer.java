// Stand-in for the Bukkit API: a player known by name and id, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    /** The online player, or null. */
    Player getPlayer();
}
