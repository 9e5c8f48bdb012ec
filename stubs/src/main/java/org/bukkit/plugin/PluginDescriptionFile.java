// Stand-in for the Bukkit API: what a plugin.yml says - name, main class, version, commands and
// the permissions' defaults.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Set<String> commands;
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> yaml = new Yaml().load(reader);
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        commands = yaml.get("commands") instanceof Map<?, ?> declared
                ? declared.keySet().stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of();
        if (yaml.get("permissions") instanceof Map<?, ?> nodes) {
            nodes.forEach((node, spec) -> {
                if (spec instanceof Map<?, ?> details && details.get("default") != null) {
                    permissionDefaults.put(String.valueOf(node), String.valueOf(details.get("default")).toLowerCase(Locale.ROOT));
                }
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getCommands() {
        return commands;
    }

    /** The node's default (true, false, op, not op), or null where this plugin does not declare it. */
    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }
}
