/*
 * Builds a plugin's Storage from its settings' storage section.
 */
package net.beltaza.deathmessages.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public final class StorageFactory {

    private StorageFactory() {
    }

    /** The YAML file storage.file (default data.yml) in the plugin's data folder. */
    public static Storage build(Plugin plugin, ConfigurationSection storageSection) {
        String name = storageSection == null ? "data.yml" : storageSection.getString("file", "data.yml");
        return new Storage(new File(plugin.getDataFolder(), name));
    }
}
