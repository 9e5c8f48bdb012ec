/*
 * Finds another loaded plugin by name.
 */
package net.beltaza.deathmessages.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class SKLookup {

    private SKLookup() {
    }

    /** The loaded plugin of that name, or null. */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
