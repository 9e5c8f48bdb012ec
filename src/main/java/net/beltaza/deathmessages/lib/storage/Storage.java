/*
 * Records kept in one YAML file: each table a top-level section, each key a section of text
 * fields. Writes change the loaded copy; flush and close save the file. Synchronized, since
 * writes come from a worker thread and from shutdown.
 */
package net.beltaza.deathmessages.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Storage {

    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();

    /** Reads the file where it exists; one that is not valid YAML stops here. */
    Storage(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Cannot read the storage file " + file, e);
            }
        }
    }

    /** Every record of the table: key to its fields. */
    public synchronized Map<String, Map<String, String>> readAll(String table) {
        Map<String, Map<String, String>> records = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(table);
        if (section == null) {
            return records;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection record = section.getConfigurationSection(key);
            if (record != null) {
                Map<String, String> fields = new LinkedHashMap<>();
                record.getKeys(false).forEach(field -> fields.put(field, record.getString(field)));
                records.put(key, fields);
            }
        }
        return records;
    }

    public synchronized void write(String table, String key, Map<String, String> fields) {
        yaml.set(table + "." + key, fields);
    }

    public synchronized void flush() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save " + file, e);
        }
    }

    public synchronized void close() {
        flush();
    }
}
