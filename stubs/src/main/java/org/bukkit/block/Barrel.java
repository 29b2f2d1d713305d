// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

public class Barrel extends Container {
    public Barrel(Block block) {
        super(block);
    }
}
