// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public class Slab extends BlockData {
    public enum Type { BOTTOM }

    private Type type = Type.BOTTOM;

    public void setType(Type type) {
        this.type = type;
    }
}
