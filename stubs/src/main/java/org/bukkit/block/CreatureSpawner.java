// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;

    public CreatureSpawner(Block block) {
        super(block);
    }

    public void setSpawnedType(EntityType type) {
        spawnedType = type;
    }

    /** Writes the spawned type back to the block. */
    public boolean update() {
        block.getWorld().setTile(block.getX(), block.getY(), block.getZ(), spawnedType);
        return true;
    }
}
