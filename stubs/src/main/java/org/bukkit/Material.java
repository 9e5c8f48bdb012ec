// Stand-in for the Bukkit API: only the materials that the settings and tests name.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, DIAMOND_SWORD, NETHERITE_SWORD, IRON_SWORD, IRON_AXE, STICK, BOW, ARROW, SHIELD,
    IRON_HELMET, DIAMOND_CHESTPLATE, IRON_LEGGINGS, LEATHER_BOOTS;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }
}
