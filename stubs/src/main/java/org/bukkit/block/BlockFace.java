// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

public enum BlockFace {
    EAST, SOUTH, WEST
}
