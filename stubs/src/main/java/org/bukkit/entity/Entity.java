// Stand-in for the Bukkit API: a plain entity with a type, a place and an optional custom name.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Any entity can shoot here; in Bukkit only some, such as living entities, are projectile sources.
 */
public class Entity implements ProjectileSource {

    private final UUID id;
    private final EntityType type;
    private Location location;
    private String customName;

    public Entity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location to) {
        location = to;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }
}
