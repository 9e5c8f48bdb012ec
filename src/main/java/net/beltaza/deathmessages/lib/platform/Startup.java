/*
 * The line that tells the console a plugin is up.
 */
package net.beltaza.deathmessages.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {

    private Startup() {
    }

    public static void report(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is up.");
    }
}
