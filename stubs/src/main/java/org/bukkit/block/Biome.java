// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

public enum Biome {
    PLAINS, DESERT, OCEAN, DEEP_OCEAN, LUKEWARM_OCEAN, WARM_OCEAN, COLD_OCEAN, NETHER_WASTES
}
