// The stand-in server's console (not a real server): makes the server in the working folder, loads
// each plugin jar named, then reads one action a line from standard input until stop or its end.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory.Slot;
import org.bukkit.inventory.meta.ItemMeta;

public final class ServerMain {

    /**
     * These verbs share names with vanilla server commands but not their arguments: tp and join
     * take a world name, give takes a slot, and kill takes a damage cause and an optional damager.
     */
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        USAGE.put("join", "join <name> [<world> <x> <y> <z>]");
        USAGE.put("quit", "quit <name>");
        USAGE.put("op", "op <name>");
        USAGE.put("perm", "perm <name> <node> <true|false>");
        USAGE.put("tp", "tp <name> <world> <x> <y> <z>");
        USAGE.put("health", "health <name> <value>");
        USAGE.put("give", "give <name> <hand|offhand|helmet|chestplate|leggings|boots> <material> [<amount>] [<display name...>]");
        USAGE.put("gamerule", "gamerule <world> showDeathMessages <true|false>");
        USAGE.put("kill", "kill <victim> <cause> [<damager> [<custom name...>]]");
        USAGE.put("as", "as <name> <command line>");
        USAGE.put("tab", "tab <name|console> <command line>");
    }

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args) {
            server.load(new File(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A line of just stop, spaces aside, ends the loop and is never dispatched, whereas on a
        // real server stop is a command that shuts the server down.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            line = line.stripLeading();
            String[] words = line.split(" +");
            try {
                run(server, words, line);
            } catch (IllegalStateException notOnline) {
                System.out.println(notOnline.getMessage());
            } catch (RuntimeException mistyped) {
                System.out.println("usage: " + USAGE.get(words[0]));
            }
            server.tick();
        }
        server.stop();
    }

    private static void run(Server server, String[] w, String line) {
        switch (w[0]) {
            case "" -> { }
            case "join" -> server.join(w[1], w.length > 2 ? at(server, w, 2) : new Location(server.world("world"), 0, 64, 0));
            case "quit" -> server.quit(online(server, w[1]));
            case "op" -> server.getOfflinePlayer(w[1]).setOp(true);
            case "perm" -> server.getOfflinePlayer(w[1]).setPermission(w[2], bool(w[3]));
            case "tp" -> online(server, w[1]).teleport(at(server, w, 2));
            case "health" -> online(server, w[1]).setHealth(Double.parseDouble(w[2]));
            case "give" -> give(server, w, line);
            case "gamerule" -> {
                if (!w[2].equals(GameRule.SHOW_DEATH_MESSAGES.getName())) {
                    throw new IllegalArgumentException(w[2]);
                }
                server.world(w[1]).setGameRule(GameRule.SHOW_DEATH_MESSAGES, bool(w[3]));
            }
            case "kill" -> kill(server, w, line);
            case "as" -> dispatch(server, online(server, w[1]), rest(line, 2));
            case "tab" -> System.out.println("completions: " + String.join(" ", server.tabComplete(
                    w[1].equals("console") ? server.getConsoleSender() : online(server, w[1]), rest(line, 2))));
            default -> dispatch(server, server.getConsoleSender(), line);
        }
    }

    private static void dispatch(Server server, CommandSender sender, String command) {
        if (!server.dispatch(sender, command)) {
            System.out.println("unknown command; the verbs are " + String.join(", ", USAGE.keySet())
                    + ", stop, or a plugin's command such as deathmessages or papi");
        }
    }

    private static void give(Server server, String[] w, String line) {
        boolean counted = w.length > 4 && w[4].matches("\\d+");
        ItemStack stack = new ItemStack(Material.valueOf(w[3].toUpperCase(Locale.ROOT)), counted ? Integer.parseInt(w[4]) : 1);
        int named = counted ? 5 : 4;
        if (w.length > named) {
            ItemMeta meta = new ItemMeta();
            meta.setDisplayName(rest(line, named));
            stack.setItemMeta(meta);
        }
        online(server, w[1]).getInventory().set(Slot.valueOf(w[2].toUpperCase(Locale.ROOT)), stack);
    }

    /** A player, a named mob, or nothing is the damager; a projectile is an arrow it shot. */
    private static void kill(Server server, String[] w, String line) {
        Player victim = online(server, w[1]);
        DamageCause cause = DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT));
        Entity damager = w.length > 3 ? server.getPlayerExact(w[3]) : null;
        if (w.length > 3 && damager == null) {
            damager = new Entity(UUID.randomUUID(), EntityType.valueOf(w[3].toUpperCase(Locale.ROOT)), victim.getLocation());
            damager.setCustomName(w.length > 4 ? rest(line, 4) : null);
        }
        server.kill(victim, cause, damager);
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalStateException(name + " is not online");
        }
        return player;
    }

    private static Location at(Server server, String[] w, int from) {
        return new Location(server.world(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]),
                Double.parseDouble(w[from + 3]));
    }

    private static boolean bool(String value) {
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(value);
        };
    }

    /** The line after its first words, as typed. */
    private static String rest(String line, int words) {
        return line.split(" +", words + 1)[words];
    }
}
