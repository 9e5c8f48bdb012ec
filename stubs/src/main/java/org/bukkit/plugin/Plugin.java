// Stand-in for the Bukkit API.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    /** A file the plugin ships, or null. */
    InputStream getResource(String path);

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
