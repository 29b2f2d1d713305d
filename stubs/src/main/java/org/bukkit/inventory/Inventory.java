// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A chest's or barrel's 27 slots; null is an empty slot. */
public class Inventory {
    private final Block block;
    private final ItemStack[] slots = new ItemStack[27];

    public Inventory(Block block) {
        this.block = block;
    }

    public BlockState getHolder() {
        return block.getState();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(item -> item == null);
    }

    public void clear() {
        Arrays.fill(slots, null);
    }
}
