// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block.data;

public interface Bisected {
    enum Half { TOP, BOTTOM }

    void setHalf(Half half);
}
