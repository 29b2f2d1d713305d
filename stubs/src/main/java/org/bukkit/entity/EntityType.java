// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.entity;

public enum EntityType {
    CAVE_SPIDER, DROWNED, HUSK, PIGLIN, PIGLIN_BRUTE, PILLAGER, SKELETON, ZOMBIE
}
