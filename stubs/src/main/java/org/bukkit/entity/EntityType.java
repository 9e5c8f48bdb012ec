// Stand-in for the Bukkit API: only the entity types that the settings and tests name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARROW, ZOMBIE, SKELETON, CREEPER, SPIDER, CAVE_SPIDER, WITHER_SKELETON
}
