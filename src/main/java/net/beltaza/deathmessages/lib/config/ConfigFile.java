/*
 * One settings file of a plugin, kept per language at plugins/<name>/lang/<LANG>/<file>. The jar
 * ships the defaults at lang/<LANG>/<file>; load(true) writes them out when the file is missing.
 */
package net.beltaza.deathmessages.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigFile {

    private final Plugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Reads the file, first writing the shipped default where it is missing and asked to. */
    public ConfigFile load(boolean writeDefault) {
        String path = "lang/" + language(plugin) + "/" + name;
        File file = new File(plugin.getDataFolder(), path);
        if (writeDefault && !file.exists()) {
            try (InputStream shipped = plugin.getResource(path)) {
                if (shipped != null) {
                    file.getParentFile().mkdirs();
                    Files.copy(shipped, file.toPath());
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write " + file, e);
            }
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The JVM's language upper-cased where the jar ships settings for it, else EN. */
    public static String language(Plugin plugin) {
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
        try (InputStream shipped = plugin.getResource("lang/" + language + "/settings.yml")) {
            return shipped != null ? language : "EN";
        } catch (IOException e) {
            return "EN";
        }
    }
}
