// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public class Door extends Directional implements Bisected {
    private Half half = Half.BOTTOM;

    @Override
    public void setHalf(Half half) {
        this.half = half;
    }
}
