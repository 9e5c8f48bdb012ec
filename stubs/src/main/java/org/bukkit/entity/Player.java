// Stand-in for the Bukkit API: a player of the stand-in server, with the offline id derived from
// the name. What the player receives is printed on the console and kept where a test can read it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer {

    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private boolean online;
    private boolean op;
    private double health = 20;
    private EntityDamageEvent lastDamageCause;

    public Player(Server server, String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, null);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** The player's own grant or denial of a node. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** The player's own grant or denial, else the plugin.yml default, else whether the player is op. */
    @Override
    public boolean hasPermission(String node) {
        Boolean own = permissions.get(node);
        return own != null ? own : server.permissionDefault(node, op);
    }

    /** The stand-in server hides no player from another. */
    public boolean canSee(Player other) {
        return true;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent cause) {
        lastDamageCause = cause;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println("to " + name + ": " + message);
    }

    /** Everything this player received, one entry a message, as printed. */
    public List<String> received() {
        return received;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Chat components: printed as their legacy text, with the click command and hover text. */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder(BaseComponent.toLegacyText(components));
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) {
                    line.append(" {click: ").append(component.getClickEvent().getValue()).append('}');
                }
                if (component.getHoverEvent() != null) {
                    for (Content content : component.getHoverEvent().getContents()) {
                        Object value = content instanceof Text text ? text.getValue() : content;
                        String shown = value instanceof BaseComponent hover ? hover.toLegacyText()
                                : value instanceof BaseComponent[] hover ? BaseComponent.toLegacyText(hover) : String.valueOf(value);
                        line.append(" {hover: ").append(shown.replace("\n", " | ")).append('}');
                    }
                }
            }
            Player.this.sendMessage(line.toString());
        }
    }
}
