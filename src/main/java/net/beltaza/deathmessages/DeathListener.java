/*
 * Turns a player death into an Announcement and decides what the event's death message becomes.
 * onDeath records the death point and builds the line from the last damage cause, the killer's
 * weapon and the victim's gear. It then sets or clears the event's message according to the
 * gamerule and sharing settings, and passes the Announcement to the plugin. Methods that exist
 * only on some servers are looked up once by reflection, so the same class loads where they are
 * absent. clearBeforeBroadcast is a second entry point that blanks the shared line again unless
 * the death is muted anyway.
 */
package net.beltaza.deathmessages;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beltaza.deathmessages.lib.text.Text;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * On a player death, work out what killed them and write the matching line
 * into the death message.
 */
public final class DeathListener implements Listener {

    private final DeathMessagesPlugin plugin;

    public DeathListener(DeathMessagesPlugin plugin) {
        this.plugin = plugin;
    }

    // Paper-only methods; null where the server does not have them.
    private static final Method SET_SHOW = paperMethod("setShowDeathMessages", boolean.class);
    /**
     * Both fields are resolved once at class load and stay null where the server lacks the
     * methods, which turns muteVanilla and vanillaSilent into no-ops that return their defaults.
     */
    private static final Method GET_SHOW = paperMethod("getShowDeathMessages");

    /**
     * Looks up a public method by exact name and parameter types; a missing method yields null
     * instead of an exception, so loading this class never fails on servers without it.
     */
    private static Method paperMethod(String name, Class<?>... args) {
        try {
            return PlayerDeathEvent.class.getMethod(name, args);
        } catch (NoSuchMethodException spigotOrOlderPaper) {
            return null;
        }
    }

    /** Tell the server not to show its own death message, where it supports that. */
    private static void muteVanilla(PlayerDeathEvent event) {
        // Without the setter nothing can be muted, and the event keeps whatever visibility the
        // server gave it.
        if (SET_SHOW == null) return;
        try {
            // Any reflective or runtime failure is swallowed, so muting can never stop onDeath
            // from going on to announce.
            SET_SHOW.invoke(event, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort.
        }
    }

    /** Whether the server was already told not to show this death message. */
    private static boolean vanillaSilent(PlayerDeathEvent event) {
        if (GET_SHOW == null) return false;
        try {
            // The getter returns the show flag, so it is negated; a failed call reports not
            // silent, which lets clearBeforeBroadcast go on and clear the line.
            return !(boolean) GET_SHOW.invoke(event);
        } catch (ReflectiveOperationException | RuntimeException assumeNot) {
            return false;
        }
    }

    /** Causes for which the killer's weapon may pick a weapon-specific line. */
    private static final Set<String> DIRECT_HIT = Set.of(
            "entity_attack", "entity_sweep_attack", "projectile");

    /**
     * The death point is remembered before the line is composed, so it is stored even when the
     * composed line turns out silent.
     */
    public void onDeath(PlayerDeathEvent event) {
        // A disabled plugin leaves the event untouched: no death point is stored, the message is
        // not changed and nothing is announced.
        if (!plugin.enabled()) return;

        Player player = event.getEntity();
        Location at = player.getLocation();
        plugin.remember(player, at);

        Announcement announcement = compose(player, at);
        // A silent announcement becomes null here, and Text.chat is applied only to the copy put
        // into the event; the Announcement passed on keeps the line as composed.
        String line = announcement.silent() ? null : Text.chat(announcement.line());

        // When the gamerule is ignored, every death counts as visible; for example,
        // respectGamerule true with showDeathMessages false gives visible false.
        boolean visible = !plugin.respectGamerule() || showsDeathMessages(player.getWorld());

        // For a visible death the event gets our line only when sharing is on, else null, and the
        // server is told to hide its own. A death hidden by the gamerule still gets the line
        // stored on the event, and the server flag is left alone.
        if (visible) {
            // Our line replaces vanilla's only when sharing is on.
            event.setDeathMessage(plugin.shareDeathMessage() ? line : null);
            muteVanilla(event);
        } else {
            event.setDeathMessage(line);
        }

        // The Announcement is passed on in every case, including silent deaths and ones hidden by
        // the gamerule.
        plugin.announce(announcement);
    }

    /** Last call before the broadcast: clears the shared line unless the death is muted anyway. */
    public void clearBeforeBroadcast(PlayerDeathEvent event) {
        // When the plugin is off or sharing is off, the message stays as onDeath left it.
        if (!plugin.enabled() || !plugin.shareDeathMessage()) return;
        if (vanillaSilent(event)) return;
        // Deaths the server already mutes, or the gamerule hides, keep their line; only a death
        // that would really be broadcast loses it here.
        if (plugin.respectGamerule() && !showsDeathMessages(event.getEntity().getWorld())) return;
        event.setDeathMessage(null);
    }

    private static boolean showsDeathMessages(World world) {
        // A world with no value for the rule is treated as showing messages.
        Boolean on = world.getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES);
        return on == null || on;
    }

    /**
     * Builds one placeholder map and shares it. resolve runs first and adds the killer, item,
     * hearts or mob keys, so the hover and click text built afterwards can use them too.
     */
    private Announcement compose(Player player, Location at) {
        Map<String, String> vars = new HashMap<>();
        vars.put("victim", player.getName());
        // A location without a world gives an empty world name instead of failing.
        vars.put("world", at.getWorld() == null ? "" : at.getWorld().getName());
        // Placeholders use block coordinates while the Announcement keeps the exact doubles; for
        // example, x of -0.3 shows as -1 here but stays -0.3 in the record.
        vars.put("x", String.valueOf(at.getBlockX()));
        vars.put("y", String.valueOf(at.getBlockY()));
        vars.put("z", String.valueOf(at.getBlockZ()));

        EntityDamageEvent cause = player.getLastDamageCause();

        // With no recorded damage the cause is unknown; otherwise it is the enum name in lower
        // case, for example ENTITY_ATTACK becomes entity_attack, which matches DIRECT_HIT and the
        // message keys.
        String causeName = cause == null ? "unknown" : cause.getCause().name().toLowerCase(Locale.ROOT);
        vars.put("cause", causeName);

        // Only another player counts as the killer; an arrow answers to its shooter.
        Entity damager = damager(player);
        // A victim who damaged themselves, for instance with their own arrow, gets no killer, and
        // the non-null damager then sends resolve into the mob branch.
        Player killer = damager instanceof Player p && !p.equals(player) ? p : null;

        equipment(player, vars);

        String line = resolve(player, damager, killer, causeName, vars);
        return new Announcement(line, hover(vars), click(vars),
                player.getUniqueId(), killer == null ? null : killer.getUniqueId(),
                vars.get("world"), at.getX(), at.getY(), at.getZ());
    }

    /**
     * Picks the message in three tiers: a player killer, then any other damaging entity, then the
     * bare cause. Each tier falls back to its own default key when the specific key is missing.
     */
    private String resolve(Player victim, Entity damager, Player killer, String causeName, Map<String, String> vars) {
        if (killer != null) {
            ItemStack weapon = killer.getInventory().getItemInMainHand();
            vars.put("killer", killer.getName());
            vars.put("item", weaponName(weapon));
            vars.put("hearts", hearts(killer));

            // A weapon line is tried only for direct hits with something in the main hand, read at
            // death time even for projectiles. A diamond sword melee looks up
            // messages.player.weapon.diamond_sword and, if that is absent, player.entity_attack
            // and then player.default.
            if (DIRECT_HIT.contains(causeName) && !weapon.getType().isAir()) {
                String key = "player.weapon." + weapon.getType().name().toLowerCase(Locale.ROOT);
                if (plugin.yaml().contains("messages." + key)) return line(key, vars);
            }
            return lineOrDefault("player." + causeName, "player.default", vars);
        }

        if (damager != null) {
            String mob = damager.getCustomName();
            // An empty custom name counts as none, and the entity type is prettified instead, so
            // CAVE_SPIDER shows as Cave Spider.
            if (mob == null || mob.isEmpty()) mob = pretty(damager.getType().name());
            vars.put("mob", mob);
            vars.put("killer", mob);
            // mob and killer hold the same display name, but the key uses the lower-case type, so
            // a custom-named zombie still reads messages.mob.zombie.
            return lineOrDefault("mob." + damager.getType().name().toLowerCase(Locale.ROOT), "mob.default", vars);
        }

        // Deaths with no damager use the cause key, for example cause.fall, then cause.default.
        return lineOrDefault("cause." + causeName, "cause.default", vars);
    }

    /** The entity behind the last damage; a projectile answers to its shooter. */
    private Entity damager(Player victim) {
        // Damage not caused by an entity yields null. So does a projectile whose shooter is not an
        // entity, such as a block source, and that death is then treated by cause alone.
        return victim.getLastDamageCause() instanceof EntityDamageByEntityEvent event
                ? event.getDamager() instanceof Projectile projectile
                ? projectile.getShooter() instanceof Entity shooter ? shooter : null
                : event.getDamager() : null;
    }

    private String weaponName(ItemStack weapon) {
        if (weapon == null || weapon.getType().isAir()) {
            // An empty hand uses the configurable fists text; a null from the config becomes empty
            // so the placeholder is never null.
            String fists = plugin.yaml().getString("fists", "their fists");
            return fists == null ? "" : fists;
        }
        return itemName(weapon);
    }

    /** The name that was given, or the material's own. */
    private static String itemName(ItemStack stack) {
        // A display name wins only when the stack has meta with one set; otherwise the material
        // name is prettified.
        return stack.hasItemMeta() && stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName()
                ? stack.getItemMeta().getDisplayName()
                : pretty(stack.getType().name());
    }

    private static String hearts(Player player) {
        // Health rounded to whole points, shown in hearts (half-heart steps).
        double half = Math.round(player.getHealth()) / 2.0;
        return half == Math.floor(half) ? String.valueOf((long) half) : String.valueOf(half);
    }

    private void equipment(Player player, Map<String, String> vars) {
        // Every empty or absent slot shows the same configured text.
        String nothing = plugin.emptySlot();
        PlayerInventory inv = player.getInventory();
        vars.put("helmet", slot(inv.getHelmet(), nothing));
        vars.put("chestplate", slot(inv.getChestplate(), nothing));
        vars.put("leggings", slot(inv.getLeggings(), nothing));
        vars.put("boots", slot(inv.getBoots(), nothing));
        vars.put("mainhand", slot(inv.getItemInMainHand(), nothing));
        vars.put("offhand", slot(inv.getItemInOffHand(), nothing));
    }

    private static String slot(ItemStack stack, String nothing) {
        if (stack == null || stack.getType().isAir()) return nothing;
        String name = itemName(stack);
        // Stacks of more than one get a count suffix, so sixteen arrows show as Arrow x16.
        return stack.getAmount() > 1 ? name + " x" + stack.getAmount() : name;
    }

    private String hover(Map<String, String> vars) {
        // Returns an empty string, never null, when hover is off or has no lines.
        if (!plugin.hoverEnabled()) return "";
        List<String> lore = plugin.yaml().getStringList("hover.lines");
        if (lore.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String line : lore) {
            // Each configured line gets placeholders applied on its own, and the lines are joined
            // with newlines and no trailing break.
            if (out.length() > 0) out.append('\n');
            out.append(Text.apply(line, vars));
        }
        return out.toString();
    }

    private String click(Map<String, String> vars) {
        if (!plugin.clickEnabled()) return "";
        String command = plugin.yaml().getString("click.command", "");
        // A missing or empty command gives an empty click value instead of running the placeholder
        // pass.
        return command == null || command.isEmpty() ? "" : Text.apply(command, vars);
    }

    private String line(String key, Map<String, String> vars) {
        // A missing or empty message gives an empty line, which makes the Announcement silent.
        String raw = plugin.yaml().getString("messages." + key, "");
        return raw == null || raw.isEmpty() ? "" : Text.apply(raw, vars);
    }

    private String lineOrDefault(String key, String fallback, Map<String, String> vars) {
        // Only presence is checked, so a key that is present but empty wins over the fallback and
        // yields a silent death.
        return plugin.yaml().contains("messages." + key) ? line(key, vars) : line(fallback, vars);
    }

    /** {@code ZOMBIE_VILLAGER} to {@code Zombie Villager}. */
    private static String pretty(String enumName) {
        // Empty pieces from doubled or edge underscores are skipped, so no stray spaces appear.
        String[] words = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder(enumName.length());
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return out.toString();
    }
}
