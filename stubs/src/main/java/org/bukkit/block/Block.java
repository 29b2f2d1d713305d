// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Ladder;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/** A handle on one position of a world; what stands there is kept by the world. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /** There is no physics in the stand-in, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    /**
     * Only water counts as liquid in this stub; Bukkit also treats lava as liquid.
     */
    public boolean isLiquid() {
        return getType() == Material.WATER;
    }

    public BlockState getState() {
        switch (getType()) {
            case CHEST: return new Chest(this);
            case BARREL: return new Barrel(this);
            case SPAWNER: return new CreatureSpawner(this);
            default: return new BlockState(this);
        }
    }

    public BlockData getBlockData() {
        // The stored object itself is returned, so changes to it reach the block at once; Bukkit
        // returns a copy applied only by setBlockData.
        if (world.getTile(x, y, z) instanceof BlockData data) return data;
        String type = getType().name();
        if (type.endsWith("_STAIRS")) return new Stairs();
        if (type.endsWith("_DOOR")) return new Door();
        if (type.endsWith("_SLAB")) return new Slab();
        return getType() == Material.LADDER ? new Ladder() : new BlockData();
    }

    public void setBlockData(BlockData data) {
        world.setTile(x, y, z, data);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }
}
