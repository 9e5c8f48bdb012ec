// Stand-in for a Minecraft server (a host program, not rebuilt): it loads plugins, keeps worlds
// and players, dispatches commands, events and deaths, and prints every log line and message.
package org.bukkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    /** Every player seen, online or not, by lower-case name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final ConsoleSender console = new ConsoleSender();

    /** A server in that folder; its built-in PlaceholderAPI is enabled first. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        enable(new PlaceholderAPIPlugin(), new PluginDescriptionFile(new StringReader(PlaceholderAPIPlugin.DESCRIPTION)),
                PlaceholderAPIPlugin.class.getClassLoader());
    }

    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
    }

    /** Loads and enables the plugin whose plugin.yml the loader holds. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new FileNotFoundException("plugin.yml");
        }
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        enable(plugin, description, loader);
        return plugin;
    }

    /** Gives the plugin its data folder plugins/name/, registers its commands and enables it. */
    public void enable(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        String name = description.getName();
        plugin.init(this, description, new File(folder, "plugins/" + name), loader, logger(name));
        pluginManager.addPlugin(plugin);
        description.getCommands().forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin)));
        log("[" + name + "] Enabling " + name + " v" + description.getVersion());
        plugin.setEnabled(true);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Prints a console line and keeps it. */
    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** Every console line so far. */
    public List<String> getLog() {
        return log;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleSender getConsoleSender() {
        return console;
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Player getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
    }

    /** The online player of that name, case ignored, or null. */
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player join(String name, Location at) {
        Player player = getOfflinePlayer(name);
        player.teleport(at);
        player.setOnline(true);
        log(name + " joined the game");
        return player;
    }

    public void quit(Player player) {
        player.setOnline(false);
        log(player.getName() + " left the game");
    }

    /**
     * The server's part of a death: the last damage cause (from an arrow the damager shot, for a
     * projectile), the event with a plain vanilla line, then that line's broadcast where the event
     * still has one, Paper's show flag is on and the world's gamerule allows it.
     */
    public PlayerDeathEvent kill(Player victim, DamageCause cause, Entity damager) {
        Entity hit = damager != null && cause == DamageCause.PROJECTILE
                ? new Projectile(EntityType.ARROW, damager, damager.getLocation()) : damager;
        victim.setLastDamageCause(hit == null ? new EntityDamageEvent(victim, cause) : new EntityDamageByEntityEvent(hit, victim, cause));
        PlayerDeathEvent event = new PlayerDeathEvent(victim, victim.getName() + " died");
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null && event.getShowDeathMessages()
                && !Boolean.FALSE.equals(victim.getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))) {
            getOnlinePlayers().forEach(player -> player.sendMessage(event.getDeathMessage()));
        }
        return event;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the command line for the sender; false where no enabled plugin declares the command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            return false;
        }
        try {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            log("[" + command.getPlugin().getName() + "] SEVERE: Unhandled exception executing '" + line + "' (" + e + ")");
        }
        return true;
    }

    /** The completions for the command line's last word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A node's default in a loaded plugin's plugin.yml, else whether the player is op. */
    public boolean permissionDefault(String node, boolean op) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            String value = plugin.getDescription().permissionDefault(node);
            if (value != null) {
                return switch (value) {
                    case "true" -> true;
                    case "op" -> op;
                    case "not op" -> !op;
                    default -> false;
                };
            }
        }
        return op;
    }

    /** Runs what the plugins queued on the main thread. */
    public void tick() {
        scheduler.runPending();
    }

    /** Disables every plugin. */
    public void stop() {
        pluginManager.getPlugins().forEach(pluginManager::disablePlugin);
    }

    /** The console: holds every permission; what it receives is printed and kept. */
    public static final class ConsoleSender implements CommandSender {

        private final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println("to console: " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        public List<String> received() {
            return received;
        }
    }
}
