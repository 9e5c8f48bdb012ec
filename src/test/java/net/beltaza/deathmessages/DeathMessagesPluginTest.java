/*
 * Tests the SKDeathMessages plugin end to end. Before each test a new server starts on a temporary
 * folder, loads the plugin and puts Alice and Bob online at world 0 64 0, and after each test it
 * is stopped. The helpers drive that server: run sends a command and kill fires a death, and each
 * then ticks once; settings edits the written settings file and reloads it from the console;
 * restart opens a new server on the same folder, so settings and data.yml carry over. Assertions
 * read the messages each sender received with colours stripped, the server log, the death event,
 * and PlaceholderAPI output.
 */
package net.beltaza.deathmessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory.Slot;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in server loads it from the build's classes, in a temporary server folder. */
class DeathMessagesPluginTest {

    /**
     * Matches a whole line that ends in a date and time in brackets and a period, as in "...
     * (2024-01-31 18:05)." under the default pattern yyyy-MM-dd HH:mm. String.matches needs the
     * entire text to fit, so placeholders wraps the bare date placeholder in "(" and ")." before
     * matching.
     */
    static final String WHEN = ".*\\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\)\\.";

    /**
     * JUnit gives each test its own empty folder, and restart reuses that folder, which is how
     * settings and stored records survive a restart.
     */
    @TempDir
    File folder;
    /**
     * These four are replaced on every restart, so a test must not keep Player objects from before
     * one.
     */
    Server server;
    JavaPlugin plugin;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        restart();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Stops the running server, if any, and starts the plugin in a new one on the same folder. */
    void restart() throws Exception {
        // Null only on the first call from start.
        if (server != null) {
            server.stop();
        }
        server = new Server(folder);
        // The cast gives access to isEnabled, which storageFileRules checks after a failed
        // startup.
        plugin = (JavaPlugin) server.load(getClass().getClassLoader());
        // Both stand at x 0, which is why the hover text and where answers show 0 64 0 unless a
        // test moves Alice.
        alice = join("Alice", "world", 0);
        bob = join("Bob", "world", 0);
    }

    Player join(String name, String world, double x) {
        // Only world and x vary; y is 64 and z is 0, so x alone is the distance from the origin
        // (Near at 30, Far at 300).
        return server.join(name, new Location(server.world(world), x, 64, 0));
    }

    Path data(String path) {
        return folder.toPath().resolve("plugins/SKDeathMessages/" + path);
    }

    /**
     * A plain text replace: if from is not in the file, nothing changes and no error follows. The
     * console reload that follows leaves "Settings reloaded." as the console's last message.
     */
    void settings(String from, String to) throws IOException {
        Path file = data("lang/EN/settings.yml");
        Files.writeString(file, Files.readString(file).replace(from, to));
        run(server.getConsoleSender(), "deathmessages reload");
    }

    /**
     * The tick comes after the dispatch, so any work queued for the next tick has run before the
     * test looks at messages.
     */
    void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
        server.tick();
    }

    /**
     * The event is returned so tests can check the death message and showDeathMessages that the
     * listeners left on it.
     */
    PlayerDeathEvent kill(Player victim, DamageCause cause, Entity damager) {
        PlayerDeathEvent event = server.kill(victim, cause, damager);
        server.tick();
        return event;
    }

    /**
     * An empty list gives "" instead of throwing, so startsWith and contains checks fail with a
     * clear assertion; colour codes are removed so plain text can be compared.
     */
    static String last(List<String> received) {
        return received.isEmpty() ? "" : ChatColor.stripColor(received.get(received.size() - 1));
    }

    static ItemStack item(Material type, int amount, String name) {
        ItemStack stack = new ItemStack(type, amount);
        ItemMeta meta = new ItemMeta();
        meta.setDisplayName(name);
        // With no name, no meta is set, so the item is shown by its type, for example IRON_HELMET
        // as "Iron Helmet".
        stack.setItemMeta(name == null ? null : meta);
        return stack;
    }

    /**
     * The mob stands where Alice is; a null name leaves it unnamed, so the death line falls back
     * to the type name, as with "Cave Spider".
     */
    Entity mob(EntityType type, String name) {
        Entity mob = new Entity(UUID.randomUUID(), type, alice.getLocation());
        mob.setCustomName(name);
        return mob;
    }

    String papi(Player player, String text) {
        return ((PlaceholderAPIPlugin) server.getPluginManager().getPlugin("PlaceholderAPI")).setPlaceholders(player, text);
    }

    /**
     * Counts matching log lines rather than checking the last one, so a warning logged twice is
     * caught by an expected count of 1.
     */
    long logged(String line) {
        return server.getLog().stream().filter(logLine -> logLine.contains(line)).count();
    }

    /**
     * The bare command from the console ends with the reload usage line, and tracked is "0" before
     * anyone has died.
     */
    @Test
    void enableWritesSettingsAnswersTheCommandAndRegistersPlaceholders() {
        assertTrue(Files.isRegularFile(data("lang/EN/settings.yml")));
        run(server.getConsoleSender(), "deathmessages");
        assertTrue(last(server.getConsoleSender().received()).contains("/deathmessages reload"));
        assertEquals("0", papi(alice, "%skdeathmessages_tracked%"));
    }

    @Test
    void fallDeathReachesAnotherPlayer() {
        kill(alice, DamageCause.FALL, null);
        // The click command and hover text come out as {click: ...} and {hover: ...} in the
        // received line. The hover shows the cause, the position, the four armour slots and both
        // hands as main / off hand.
        assertEquals("[Death] Alice fell from a high place. {click: /deathmessages where Alice} "
                + "{hover: Cause: fall | Where: world 0 64 0 | Helmet: nothing, chestplate: nothing | "
                + "Leggings: nothing, boots: nothing | Hands: nothing / nothing}", last(bob.received()));
        assertEquals(1, logged("INFO: [Death] Alice fell from a high place."));
        // The logged line is the chat line stripped of colour codes, without the click or hover
        // parts, and no § may reach the log.
        assertEquals(0, logged("§"));
    }

    @Test
    void deathLinesByMobPlayerWeaponAndArrow() {
        kill(alice, DamageCause.ENTITY_ATTACK, mob(EntityType.ZOMBIE, "Rotter"));
        assertTrue(last(bob.received()).startsWith("[Death] Alice was eaten by Rotter."));
        kill(alice, DamageCause.ENTITY_ATTACK, mob(EntityType.CAVE_SPIDER, null));
        assertTrue(last(bob.received()).startsWith("[Death] Alice was killed by Cave Spider."));

        // Health 7 is shown as 7 / 2 = 3.5 hearts.
        bob.setHealth(7);
        bob.getInventory().set(Slot.HAND, item(Material.DIAMOND_SWORD, 1, "Excalibur"));
        alice.getInventory().set(Slot.HELMET, item(Material.IRON_HELMET, 1, null));
        alice.getInventory().set(Slot.OFFHAND, item(Material.ARROW, 16, null));
        kill(alice, DamageCause.ENTITY_ATTACK, bob);
        // A named weapon reads as "Bob's Excalibur"; an unnamed one, as in the next kill, reads as
        // "using Iron Axe".
        assertTrue(last(bob.received()).startsWith("[Death] Alice was cut down by Bob's Excalibur (Bob has 3.5 hearts left)."));
        // An amount above one is shown as "x16"; a single item shows no amount.
        assertTrue(last(bob.received()).contains("Helmet: Iron Helmet, chestplate: nothing | Leggings: nothing, boots: nothing | Hands: nothing / Arrow x16"));

        bob.getInventory().set(Slot.HAND, item(Material.IRON_AXE, 1, null));
        kill(alice, DamageCause.ENTITY_ATTACK, bob);
        assertTrue(last(bob.received()).startsWith("[Death] Alice was slain by Bob using Iron Axe."));
        bob.getInventory().set(Slot.HAND, item(Material.BOW, 1, null));
        kill(alice, DamageCause.PROJECTILE, bob);
        // Checked on Alice, the victim, because the line also reaches her.
        assertTrue(last(alice.received()).startsWith("[Death] Alice was shot by Bob using Bow."));
    }

    @Test
    void deliveryFilters() throws Exception {
        Player carol = join("Carol", "world", 0);
        Player dave = join("Dave", "world", 0);
        dave.setPermission("skdeathmessages.mute", true);
        for (Player player : List.of(alice, bob, carol)) {
            // Victim and killer still get the line with messages off, while Carol, who is neither,
            // only has her own OFF confirmation as her last line.
            run(player, "deathmessages off");
        }
        kill(alice, DamageCause.ENTITY_ATTACK, bob);
        assertTrue(last(alice.received()).startsWith("[Death] Alice was slain by Bob"));
        assertTrue(last(bob.received()).startsWith("[Death] Alice was slain by Bob"));
        assertTrue(last(carol.received()).contains("OFF"));
        // Dave holds the mute permission and ran no command, so he received nothing at all.
        assertTrue(dave.received().isEmpty());

        // These three join after the first kill, so they count only from the next deaths.
        Player near = join("Near", "world", 30);
        Player far = join("Far", "world", 300);
        Player nether = join("Nether", "world_nether", 0);
        settings("same-world-only: false", "same-world-only: true");
        kill(alice, DamageCause.FALL, null);
        assertTrue(nether.received().isEmpty());
        // With same-world-only on and radius -1, Far at 300 blocks still gets the line and the
        // other world gets none.
        assertEquals(1, far.received().size());
        settings("radius: -1", "radius: 50");
        kill(alice, DamageCause.FALL, null);
        assertEquals(1, far.received().size());
        // With radius 50, Near at 30 gets both deaths and Far at 300 is skipped: it keeps one line
        // and Near now has two.
        assertEquals(2, near.received().size());
    }

    @Test
    void eventDeathMessage() throws Exception {
        PlayerDeathEvent shared = kill(alice, DamageCause.FALL, null);
        // With the game rule on, the plugin sends its own line and turns the event's message
        // display off, so Bob gets exactly one copy.
        assertFalse(shared.getShowDeathMessages());
        assertEquals(1, bob.received().size());

        server.world("world").setGameRule(GameRule.SHOW_DEATH_MESSAGES, false);
        PlayerDeathEvent hidden = kill(alice, DamageCause.FALL, null);
        // With the rule off, the plugin still sends its line and writes it into the event as the
        // death message.
        assertEquals("Alice fell from a high place.", ChatColor.stripColor(hidden.getDeathMessage()));
        assertEquals(2, bob.received().size());

        server.world("world").setGameRule(GameRule.SHOW_DEATH_MESSAGES, true);
        settings("enabled: true", "enabled: false");
        PlayerDeathEvent untouched = kill(alice, DamageCause.FALL, null);
        // With enabled false, the event keeps the server's own message and display flag, Bob gets
        // that line instead, and only the two earlier deaths were logged.
        assertEquals("Alice died", untouched.getDeathMessage());
        assertTrue(untouched.getShowDeathMessages());
        assertEquals("Alice died", last(bob.received()));
        assertEquals(2, logged("INFO: [Death]"));
    }

    @Test
    void onOffToggleSurvivesRestart() throws Exception {
        run(alice, "deathmessages off");
        assertEquals("[Death] Death messages are OFF for you.", last(alice.received()));
        run(alice, "deathmessages toggle");
        assertTrue(last(alice.received()).contains("ON"));
        // The second toggle sets OFF again before the restart, so the stored choice is what the
        // new server must read.
        run(alice, "deathmessages toggle");
        restart();
        run(alice, "deathmessages");
        // A non-op's bare command gives the status line and then two usage lines, so the status
        // line is third from last.
        assertTrue(ChatColor.stripColor(alice.received().get(alice.received().size() - 3)).contains("OFF"));
        run(server.getConsoleSender(), "deathmessages on");
        assertEquals("[Death] Only players can do that.", last(server.getConsoleSender().received()));
    }

    @Test
    void whereAnswers() {
        // At 10.5 and -4.5 the answer shows 10 and -5: the coordinates are rounded down to the
        // block, and -4.5 goes down to -5.
        alice.teleport(new Location(server.world("world"), 10.5, 64, -4.5));
        kill(alice, DamageCause.FALL, null);
        run(alice, "deathmessages where");
        assertTrue(last(alice.received()).matches("\\[Death] You last died in world at 10 64 -5" + WHEN));
        bob.setOp(true);
        // The name is matched without regard to case, and the answer uses the stored spelling
        // "Alice".
        run(bob, "deathmessages where aLiCe");
        assertTrue(last(bob.received()).matches("\\[Death] Alice last died in world at 10 64 -5" + WHEN));
        run(bob, "deathmessages where Nobody");
        assertEquals("[Death] No player named Nobody is known.", last(bob.received()));
        Player carol = join("Carol", "world", 0);
        run(carol, "deathmessages off");
        run(bob, "deathmessages where Carol");
        // Carol has joined and sent a command but never died, which gives a different answer than
        // an unknown name.
        assertEquals("[Death] Carol has not died yet.", last(bob.received()));
        run(carol, "deathmessages where Alice");
        // A player who is not op may not ask about someone else.
        assertEquals("[Death] You may not do that.", last(carol.received()));
    }

    @Test
    void reloadTakesChangedSettings() throws Exception {
        settings("fell from a high place.", "hit the ground.");
        assertEquals("[Death] Settings reloaded.", last(server.getConsoleSender().received()));
        kill(alice, DamageCause.FALL, null);
        assertTrue(last(bob.received()).startsWith("[Death] Alice hit the ground."));
        run(alice, "deathmessages reload");
        assertEquals("[Death] You may not do that.", last(alice.received()));
    }

    @Test
    void statusAndUsage() {
        bob.setOp(true);
        for (CommandSender sender : List.of(alice, bob, server.getConsoleSender())) {
            run(sender, "deathmessages");
        }
        // Alice, who is not op, gets the status line and two usage lines but not the reload line.
        assertEquals(List.of("[Death] Death messages are ON for you.",
                "[Death] /deathmessages on|off|toggle - show or hide death messages",
                "/deathmessages where [player] - the last death point"), alice.received().stream().map(ChatColor::stripColor).toList());
        assertEquals("/deathmessages reload - reload the settings", last(bob.received()));
        // The console gets no status line, since it has no on or off setting.
        assertTrue(server.getConsoleSender().received().stream().noneMatch(line -> line.contains("for you")));
    }

    @Test
    void tabCompletion() {
        // The prefix is matched without regard to case: "T" gives toggle.
        assertEquals(List.of("toggle"), server.tabComplete(alice, "deathmessages T"));
        assertEquals(List.of("on", "off", "toggle", "where"), server.tabComplete(alice, "deathmessages "));
        // A player who is not op gets no names after where, because asking about others is not
        // allowed for them.
        assertEquals(List.of(), server.tabComplete(alice, "deathmessages where "));
        bob.setOp(true);
        assertEquals(List.of("reload"), server.tabComplete(bob, "deathmessages re"));
        // Only names starting with "a", case ignored, are offered, so Bob is not listed.
        assertEquals(List.of("Alice"), server.tabComplete(bob, "deathmessages where a"));
    }

    @Test
    void placeholders() {
        alice.teleport(new Location(server.world("world"), 10, 64, -5));
        kill(alice, DamageCause.FALL, null);
        run(bob, "deathmessages off");
        // tracked is 2 because Alice has a death record and Bob has a stored hidden choice.
        assertEquals("2 true false", papi(alice, "%skdeathmessages_tracked% %skdeathmessages_visible% %skdeathmessages_hidden%"));
        assertEquals("false true", papi(bob, "%skdeathmessages_visible% %skdeathmessages_hidden%"));
        alice.setPermission("skdeathmessages.mute", true);
        // The mute permission makes visible false while hidden, the stored choice, is left alone.
        assertEquals("false", papi(alice, "%skdeathmessages_visible%"));
        assertEquals("world 10 64 -5 10 64 -5", papi(alice, "%skdeathmessages_last_death% %skdeathmessages_last_death_x% "
                + "%skdeathmessages_last_death_y% %skdeathmessages_last_death_z%"));
        assertTrue(papi(alice, "(%skdeathmessages_last_death_at%).").matches(WHEN));
        // A player with no recorded death gets "---" for both the place and the time.
        assertEquals("--- ---", papi(bob, "%skdeathmessages_last_death% %skdeathmessages_last_death_at%"));
    }

    @Test
    void warnsOnceWhenSKAnnounceStillOwnsDeaths() throws Exception {
        server.stop();
        Path announce = folder.toPath().resolve("plugins/SKAnnounce");
        Files.createDirectories(announce.resolve("lang/EN"));
        // The same kill.enabled: true is written both in the plugin folder and in lang/EN, yet the
        // warning must appear only once.
        Files.writeString(announce.resolve("settings.yml"), "kill:\n  enabled: true\n");
        Files.writeString(announce.resolve("lang/EN/settings.yml"), "kill:\n  enabled: true\n");
        server = new Server(folder);
        // The SKAnnounce plugin is enabled before SKDeathMessages is loaded, so it is already
        // there when the check runs.
        server.enable(new JavaPlugin() { }, new PluginDescriptionFile(new StringReader("name: SKAnnounce\nmain: x\nversion: 1")),
                getClass().getClassLoader());
        server.load(getClass().getClassLoader());
        assertEquals(1, logged("SKAnnounce still has kill.enabled: true in settings.yml"));
        assertEquals(1, logged("SKAnnounce still has"));
    }

    @Test
    void settingsFallBacks() throws Exception {
        // Three settings are broken before the restart: an unknown priority, a date pattern with
        // an unmatched brace, and a blank mute permission.
        settings("listener-priority: HIGHEST", "listener-priority: SOMETIMES");
        settings("yyyy-MM-dd HH:mm", "yyyy-MM-dd {");
        settings("mute-permission: skdeathmessages.mute", "mute-permission: \"  \"");
        restart();
        // Bob holds skdeathmessages.mute, yet with the blank setting he still gets the death line
        // below.
        bob.setPermission("skdeathmessages.mute", true);
        assertEquals(1, logged("WARNING: listener-priority: 'SOMETIMES' is not a priority. Using HIGHEST."));
        assertEquals(1, logged("WARNING: death-point.date-format is not a valid pattern (yyyy-MM-dd {)"));
        List<String> seen = new ArrayList<>();
        // These listeners are added after the plugin's. HIGH sees the untouched message and
        // HIGHEST sees the plugin's line, which shows the plugin ran at HIGHEST, between the two.
        for (EventPriority priority : List.of(EventPriority.HIGH, EventPriority.HIGHEST)) {
            server.getPluginManager().registerEvent(PlayerDeathEvent.class, new Listener() { }, priority,
                    (listener, event) -> seen.add(((PlayerDeathEvent) event).getDeathMessage()), plugin);
        }
        kill(alice, DamageCause.FALL, null);
        assertEquals("Alice died", seen.get(0));
        assertEquals("Alice fell from a high place.", ChatColor.stripColor(seen.get(1)));
        assertTrue(last(bob.received()).startsWith("[Death] Alice fell"));
        run(alice, "deathmessages where");
        // The fallback date pattern still fits WHEN.
        assertTrue(last(alice.received()).matches(".*at 0 64 0" + WHEN));
    }

    @Test
    void storageFileRules() throws Exception {
        server.stop();
        // The first key is not a UUID and is skipped; the second is Alice's, with a hidden field
        // stored as text.
        Files.writeString(data("data.yml"), "players:\n  not-a-uuid:\n    name: X\n  " + alice.getUniqueId()
                + ":\n    name: Alice\n    hidden: 'true'\n");
        restart();
        assertEquals(1, logged("INFO: Death records for 1 players (1 unreadable entries skipped)."));
        assertEquals("true", papi(alice, "%skdeathmessages_hidden%"));

        server.stop();
        // Unclosed YAML makes Storage throw while it reads the file, so startup fails, a SEVERE
        // line names the settings file, and the plugin ends up disabled.
        Files.writeString(data("data.yml"), "players: [unclosed\n");
        restart();
        assertEquals(1, logged("SEVERE: Startup failed - check plugins/SKDeathMessages/lang/EN/settings.yml"));
        assertFalse(plugin.isEnabled());
    }
}
