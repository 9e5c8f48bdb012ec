/*
 * Reads the configuration into volatile fields, builds the ViewerStore from the "storage" section
 * and loads it, then subscribes a DeathListener at two priorities and wires the command and an
 * optional placeholder hook. start runs applySettings before anything else, and reload repeats
 * only the configuration and settings step, so the listener priority and the store stay fixed
 * until the plugin restarts. announce prefixes the line and logs it once, then fans out one task
 * per online player to that player's own scheduler. There deliver applies the victim and killer
 * bypass, the mute check and the world and radius filter before sending plain or clickable text.
 */
package net.beltaza.deathmessages;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.beltaza.deathmessages.lib.SKLookup;
import net.beltaza.deathmessages.lib.platform.Scheduler;
import net.beltaza.deathmessages.lib.storage.StorageFactory;
import net.beltaza.deathmessages.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The DeathMessages lifecycle on top of {@link DeathMessagesBase}: configuration settings,
 * the {@link ViewerStore}, the {@link DeathListener} subscription and the announce flow that
 * hands the formatted line to every player's own scheduler.
 *
 * <p>Warns when SKAnnounce still has {@code kill.enabled} switched on, so the two plugins do
 * not both rewrite the same death message.
 */
public final class DeathMessagesPlugin extends DeathMessagesBase {

    /**
     * Assigned only in start, so store(), silenced and remember need start to have run; stop
     * checks for null in case start never got this far.
     */
    private ViewerStore store;

    /** {@code enabled}. */
    private volatile boolean enabled = true;
    /** {@code respect-gamerule}. */
    private volatile boolean respectGamerule = true;

    /** {@code share-death-message}. */
    private volatile boolean shareDeathMessage = true;

    /**
     * Like the other volatile settings, these are rewritten by applySettings on reload and read
     * from event and scheduler tasks, so volatile makes a reload visible to those readers without
     * locking.
     */
    private volatile boolean logToConsole = true;
    private volatile boolean hoverEnabled = true;
    private volatile boolean clickEnabled = true;
    private volatile boolean rememberDeathPoint = true;

    /** {@code announce.radius}: negative = no limit, {@code 0} = only the always-told players, otherwise blocks. */
    private volatile int radius = -1;
    /** {@code announce.same-world-only}: skip players in another world than the death. */
    private volatile boolean sameWorldOnly = false;
    /** {@code announce.always-tell-victim}: the victim gets the line regardless of radius and mute. */
    private volatile boolean alwaysTellVictim = true;
    /** {@code announce.always-tell-killer}. */
    private volatile boolean alwaysTellKiller = true;
    /** {@code announce.mute-permission}: holders are skipped like hidden players. Blank = disabled. */
    private volatile String mutePermission = "skdeathmessages.mute";

    /**
     * applySettings never stores null here; a missing value becomes the empty string.
     */
    private volatile String emptySlot = "";
    /**
     * Replaced as a whole on reload; DateTimeFormatter is immutable, so when() can use it from any
     * thread.
     */
    private volatile DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    protected void start() {
        // Runs first so that fields such as rememberDeathPoint and radius hold configured values
        // before any death is handled.
        applySettings();

        store = new ViewerStore(this, StorageFactory.build(this, config().yaml().getConfigurationSection("storage")));
        // The whole table is read into memory before the listener exists, so the first death
        // already sees the stored hidden flags.
        store.load();

        registerDeathListener();

        DeathMessagesCommand command = new DeathMessagesCommand(this);
        // getCommand returns null when the command is not declared for the plugin; the executor is
        // then simply not wired.
        PluginCommand pluginCommand = getCommand("deathmessages");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The hook is tried only when a plugin of that name is loaded; a false return is
            // logged as a warning and does not stop startup.
            if (DeathMessagesPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skdeathmessages_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // A one-time check at enable; reload does not repeat it.
        warnIfAnnounceStillOwnsIt();

        if (Scheduler.folia()) {
            getLogger().info("Folia detected - death announcements are handed to each listener's own region.");
        }
    }

    @Override
    protected void stop() {
        if (store != null) {
            // Retries the failed writes, waits for pending saves and closes the storage.
            store.shutdown();
        }
    }

    /** Re-reads the configuration and the settings taken from it. */
    public void reload() {
        // Only the settings are refreshed; listener-priority and the storage section are read in
        // start alone, so changing them needs a restart.
        config().load(true);
        applySettings();
    }

    private void applySettings() {
        YamlConfiguration yaml = config().yaml();

        enabled = yaml.getBoolean("enabled", true);
        respectGamerule = yaml.getBoolean("respect-gamerule", true);
        shareDeathMessage = yaml.getBoolean("share-death-message", true);
        logToConsole = yaml.getBoolean("log-to-console", true);
        hoverEnabled = yaml.getBoolean("hover.enabled", true);
        clickEnabled = yaml.getBoolean("click.enabled", true);
        rememberDeathPoint = yaml.getBoolean("death-point.remember", true);
        // The default of -1 means no distance limit; see inRange for how 0 and positive values
        // behave.
        radius = yaml.getInt("announce.radius", -1);
        sameWorldOnly = yaml.getBoolean("announce.same-world-only", false);
        alwaysTellVictim = yaml.getBoolean("announce.always-tell-victim", true);
        alwaysTellKiller = yaml.getBoolean("announce.always-tell-killer", true);
        String muteNode = yaml.getString("announce.mute-permission", "skdeathmessages.mute");
        // A null or whitespace-only value becomes "", which silenced treats as having no mute
        // permission.
        mutePermission = muteNode == null ? "" : muteNode.trim();
        String filler = yaml.getString("hover.empty-slot", "");
        emptySlot = filler == null ? "" : filler;
        // format falls back to the default pattern for a blank or invalid pattern, so dateFormat
        // is never left null.
        dateFormat = format(yaml.getString("death-point.date-format", "yyyy-MM-dd HH:mm"));
    }

    /**
     * Subscribes the death listener twice: once at the configured priority for
     * {@code onDeath}, once at {@link EventPriority#MONITOR} for {@code clearBeforeBroadcast}.
     */
    private void registerDeathListener() {
        DeathListener listener = new DeathListener(this);
        PluginManager pluginManager = getServer().getPluginManager();
        // The executor receives a plain Event, so the instanceof pattern narrows it before onDeath
        // runs; registering this way lets the priority come from the configuration.
        pluginManager.registerEvent(PlayerDeathEvent.class, listener, configuredPriority(),
                (l, event) -> {
                    if (event instanceof PlayerDeathEvent deathEvent) {
                        listener.onDeath(deathEvent);
                    }
                }, this);
        // MONITOR runs after every other priority, so clearBeforeBroadcast sees the event as all
        // other listeners left it.
        pluginManager.registerEvent(PlayerDeathEvent.class, listener, EventPriority.MONITOR,
                (l, event) -> {
                    if (event instanceof PlayerDeathEvent deathEvent) {
                        listener.clearBeforeBroadcast(deathEvent);
                    }
                }, this);
    }

    /** Whether the death message should be shared - {@code share-death-message}. */
    public boolean shareDeathMessage() {
        return shareDeathMessage;
    }

    /** Reads {@code listener-priority}, defaulting to {@link EventPriority#HIGHEST}. */
    private EventPriority configuredPriority() {
        String raw = config().yaml().getString("listener-priority", "HIGHEST");
        // Trimming and upper-casing let "highest" or " high " match; null becomes "", which
        // valueOf rejects, so the default of HIGHEST applies.
        String name = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        try {
            return EventPriority.valueOf(name);
        } catch (IllegalArgumentException e) {
            getLogger().warning("listener-priority: '" + raw + "' is not a priority. Using HIGHEST. Valid values: "
                    + Arrays.stream(EventPriority.values()).map(Enum::name).collect(Collectors.joining(", ")));
            return EventPriority.HIGHEST;
        }
    }

    private DateTimeFormatter format(String pattern) {
        try {
            // A null or blank pattern uses the default directly; an unknown pattern letter makes
            // ofPattern throw IllegalArgumentException, which is caught below.
            return DateTimeFormatter.ofPattern(pattern == null || pattern.isBlank() ? "yyyy-MM-dd HH:mm" : pattern);
        } catch (IllegalArgumentException e) {
            getLogger().warning("death-point.date-format is not a valid pattern (" + pattern + ") - falling back to yyyy-MM-dd HH:mm.");
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        }
    }

    /**
     * Warns when SKAnnounce still has {@code kill.enabled} switched on in one of its settings
     * files - both plugins would then rewrite the same death message.
     */
    private void warnIfAnnounceStillOwnsIt() {
        Plugin announce = SKLookup.find("SKAnnounce");
        if (announce == null) {
            return;
        }
        // The files are checked in this order and missing ones are skipped; the first with the
        // flag on logs one warning and returns, so at most one warning appears.
        for (String path : new String[]{"settings.yml", "lang/EN/settings.yml", "lang/DE/settings.yml"}) {
            File file = new File(announce.getDataFolder(), path);
            if (!file.isFile()) {
                continue;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // A missing key reads as false and produces no warning.
            if (yaml.getBoolean("kill.enabled", false)) {
                getLogger().warning("SKAnnounce still has kill.enabled: true in " + path
                        + ". Both plugins would rewrite the same death message - set it to false, SKDeathMessages handles every death now.");
                return;
            }
        }
    }

    /** The loaded configuration. */
    public YamlConfiguration yaml() {
        return config().yaml();
    }

    /** {@code enabled}. */
    public boolean enabled() {
        return enabled;
    }

    /** {@code respect-gamerule}. */
    public boolean respectGamerule() {
        return respectGamerule;
    }

    /** {@code hover.enabled}. */
    public boolean hoverEnabled() {
        return hoverEnabled;
    }

    /** {@code click.enabled}. */
    public boolean clickEnabled() {
        return clickEnabled;
    }

    /** {@code hover.empty-slot}. */
    public String emptySlot() {
        return emptySlot;
    }

    /** The store with the hidden flags and death points. */
    public ViewerStore store() {
        return store;
    }

    /** Formats an epoch timestamp with {@code death-point.date-format}. Returns {@code ""} for 0 or less. */
    public String when(long epochMillis) {
        // ViewerStore stores 0 for a missing or unparsable timestamp, so non-positive values
        // render as an empty string.
        if (epochMillis <= 0) {
            return "";
        }
        // The time is shown in the server's default time zone.
        return dateFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** The text used when a player has no recorded death yet. */
    public String noDeathPoint() {
        // This value is read on every call rather than cached, so it follows a reload; null maps
        // to "".
        String raw = yaml().getString("death-point.none", "---");
        return raw == null ? "" : raw;
    }

    /** Records where {@code player} died, if {@code death-point.remember} is on. */
    public void remember(Player player, Location location) {
        // A location without a world cannot be recorded, because the death point is stored under
        // the world's name.
        if (!rememberDeathPoint || location.getWorld() == null) {
            return;
        }
        // Block coordinates are passed as ints; the store sets the timestamp itself.
        store.died(player.getUniqueId(), player.getName(), location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Sends the announcement to every player that should see it. Each recipient is handled on
     * its own entity scheduler. The console line is logged once; silent announcements are
     * neither logged nor sent.
     */
    public void announce(Announcement announcement) {
        // Null and silent announcements stop here, before the console log.
        if (announcement == null || announcement.silent()) {
            return;
        }
        // The console gets the same prefixed line with Text.strip applied, logged once rather than
        // per recipient.
        String line = prefix() + announcement.line();
        if (logToConsole) {
            getLogger().info(Text.strip(line));
        }
        Scheduler.global(this, () -> {
            // List.copyOf takes a snapshot of the online players, so the loop does not walk the
            // live collection while it schedules tasks.
            for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
                // Each delivery runs on the player's own scheduler because it reads that player's
                // location and permissions.
                Scheduler.atEntity(this, player, () -> deliver(player, announcement, line));
            }
        });
    }

    /**
     * Sends one announcement copy to one player after the optional mute and radius filters.
     * Victim and killer bypass the filters when their always-tell setting is on.
     */
    private void deliver(Player player, Announcement announcement, String line) {
        // The task runs later than announce, so the player may have gone offline in between.
        if (!player.isOnline()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        boolean isVictim = playerId.equals(announcement.victim());
        // killer() can be null, so it is checked first; a null victim simply never equals a
        // player's UUID.
        boolean isKiller = announcement.killer() != null && playerId.equals(announcement.killer());
        // For example, with alwaysTellVictim on, the victim skips both the mute and the range
        // filters; a killer while alwaysTellKiller is off is filtered like any other player.
        if (!((isVictim && alwaysTellVictim) || (isKiller && alwaysTellKiller))) {
            if (silenced(player)) {
                return;
            }
            if (!inRange(player, announcement)) {
                return;
            }
        }
        // Plain chat is used when there is neither hover nor click; otherwise each empty part is
        // passed to sendClickable as null.
        if (announcement.hover().isEmpty() && announcement.click().isEmpty()) {
            player.sendMessage(Text.chat(line));
        } else {
            Text.sendClickable(player, line,
                    announcement.click().isEmpty() ? null : announcement.click(),
                    announcement.hover().isEmpty() ? null : announcement.hover());
        }
    }

    /** Whether {@code player} is hidden in the store or holds {@code announce.mute-permission}. */
    public boolean silenced(Player player) {
        // A blank mutePermission turns off the permission check, leaving only the store's hidden
        // flag.
        if (!mutePermission.isEmpty() && player.hasPermission(mutePermission)) {
            return true;
        }
        return store.hidden(player.getUniqueId());
    }

    /** Whether the world and radius restrictions allow delivery to {@code player}. */
    private boolean inRange(Player player, Announcement announcement) {
        // With no radius limit and no world restriction, every player is in range.
        if (radius < 0 && !sameWorldOnly) {
            return true;
        }
        Location location = player.getLocation();
        String world = location.getWorld() == null ? "" : location.getWorld().getName();
        // Any active limit requires the same world, even when sameWorldOnly is false; a location
        // without a world gives "", which never matches.
        if (!world.equals(announcement.world())) {
            return false;
        }
        if (radius < 0) {
            return true;
        }
        // Radius 0 excludes every player here, so only a victim or killer covered by an
        // always-tell setting still gets the line, through the bypass in deliver.
        if (radius == 0) {
            return false;
        }
        double dx = location.getX() - announcement.x();
        double dy = location.getY() - announcement.y();
        double dz = location.getZ() - announcement.z();
        // Squared distances are compared, so no square root is needed, and the cast to double
        // keeps radius*radius from overflowing an int; for example, radius 50 with dx 30, dy 0 and
        // dz 40 gives 900+1600 = 2500 <= 2500, so the line is delivered.
        return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
    }
}
