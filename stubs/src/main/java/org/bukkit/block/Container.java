// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {
    public Container(Block block) {
        super(block);
    }

    /** The inventory lives in the world at this block, so what is put in stays there. */
    public Inventory getInventory() {
        if (block.getWorld().getTile(block.getX(), block.getY(), block.getZ()) instanceof Inventory inventory) {
            return inventory;
        }
        Inventory inventory = new Inventory(block);
        block.getWorld().setTile(block.getX(), block.getY(), block.getZ(), inventory);
        return inventory;
    }
}
