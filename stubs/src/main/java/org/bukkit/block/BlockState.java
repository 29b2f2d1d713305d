// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

/** What a block holds beyond its type, read when getState() is called. */
public class BlockState {
    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }
}
