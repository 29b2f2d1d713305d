// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

public class Chest extends Container {
    public Chest(Block block) {
        super(block);
    }
}
