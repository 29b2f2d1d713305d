// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public class Directional extends BlockData {
    private BlockFace facing;

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
