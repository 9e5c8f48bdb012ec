/*
 * Base of the SK plugins: a JavaPlugin that can switch itself off when its start fails.
 */
package net.beltaza.deathmessages.lib;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server's plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
