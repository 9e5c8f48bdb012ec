// Stand-in for the Bukkit API: the six slots of a player's gear; an empty slot holds air.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class PlayerInventory {

    /** The slots by the names the stand-in server's console uses. */
    public enum Slot { HAND, OFFHAND, HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private final Map<Slot, ItemStack> slots = new EnumMap<>(Slot.class);

    public void set(Slot slot, ItemStack stack) {
        slots.put(slot, stack);
    }

    private ItemStack get(Slot slot) {
        return slots.getOrDefault(slot, new ItemStack(Material.AIR, 1));
    }

    public ItemStack getItemInMainHand() {
        return get(Slot.HAND);
    }

    public ItemStack getItemInOffHand() {
        return get(Slot.OFFHAND);
    }

    public ItemStack getHelmet() {
        return get(Slot.HELMET);
    }

    public ItemStack getChestplate() {
        return get(Slot.CHESTPLATE);
    }

    public ItemStack getLeggings() {
        return get(Slot.LEGGINGS);
    }

    public ItemStack getBoots() {
        return get(Slot.BOOTS);
    }
}
