// Stand-in for the Bukkit API: the loaded plugins and their event listeners, called in priority
// order from LOWEST to MONITOR.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin) {
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /**
     * Unlike Bukkit, which refuses a listener from a plugin that is not enabled, this stub
     * registers it regardless.
     */
    public synchronized void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                                           EventExecutor executor, Plugin plugin) {
        registrations.add(new Registration(type, listener, priority, executor, plugin));
    }

    public void callEvent(Event event) {
        List<Registration> inOrder;
        synchronized (this) {
            inOrder = new ArrayList<>(registrations);
        }
        inOrder.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : inOrder) {
            if (!registration.type().isInstance(event)) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (RuntimeException e) {
                registration.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + registration.plugin().getName(), e);
            }
        }
    }

    /** Runs the plugin's onDisable and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
            synchronized (this) {
                // Listeners are dropped before onDisable runs, whereas Bukkit drops them after it,
                // so events fired from onDisable miss this plugin here.
                registrations.removeIf(registration -> registration.plugin() == plugin);
            }
            javaPlugin.setEnabled(false);
        }
    }
}
