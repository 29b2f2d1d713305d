/*
 * Finds a water block below sea level in an overworld chunk and builds a small ruined shrine
 * there: a patchy 7 by 7 floor one block below, broken perimeter walls five blocks high, a drowned
 * spawner in the centre and a chest on a random interior cell. findValidSpawnLocation supplies the
 * liquid block that generate uses as the floor-level corner with the lowest x and z.
 */
package com.yourname.ruinedstructures999;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

public class SunkenShrine extends RuinedStructures999.Structure {
    /**
     * Footprint and wall height used both by the biome check and by generation.
     */
    private final int width = 7, length = 7, height = 5;
    private final Random rand = new Random();

    public SunkenShrine(String name, double spawnChance, Set<Biome> allowedBiomes,
                       Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY,
                       List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null;
        }

        for (int attempt = 0; attempt < 10; attempt++) {
            // Offsets 0 to 9 keep the 7-wide footprint inside the chunk: 9 + 6 = 15.
            int baseX = chunk.getX() * 16 + rand.nextInt(10);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(10);
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                // Biomes are read at fixed y 60 for the centre and four corners, whatever y is
                // drawn later; any mismatch skips the attempt.
                if (!getAllowedBiomes().contains(world.getBiome(baseX + width/2, 60, baseZ + length/2))) {
                    biomeMismatch = true;
                }
                // The four corners
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX, 60, baseZ))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + width - 1, 60, baseZ))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX, 60, baseZ + length - 1))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + width - 1, 60, baseZ + length - 1))) {
                    biomeMismatch = true;
                }
                if (biomeMismatch) {
                    continue;
                }
            }
            // 5 to 19 below sea level; with sea level 63 that is 44 to 58.
            int y = world.getSeaLevel() - 5 - rand.nextInt(15);
            if (y < getMinSpawnY() || y > getMaxSpawnY()) {
                continue;
            }
            Block block = world.getBlockAt(baseX, y, baseZ);
            // Only the chosen block must be liquid, and nothing beneath it is checked; that block
            // itself is returned.
            if (block.isLiquid()) {
                return new Location(world, baseX, y, baseZ);
            }
        }
        return null;
    }

    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // About 80 percent of floor cells are set, 70 percent of those with prismarine
                // bricks; passing false applies no physics updates to neighbours.
                if (rand.nextDouble() < 0.8) {
                    Material floorMat = rand.nextDouble() < 0.7 ? Material.PRISMARINE_BRICKS : Material.STONE_BRICKS;
                    world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(floorMat, false);
                }
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    // Only perimeter cells, each layer drawn on its own at 40 percent, so walls
                    // come out full of gaps; interior cells are not touched.
                    if ((x == 0 || x == width - 1 || z == 0 || z == length - 1) && rand.nextDouble() < 0.4) {
                        Material wallMat = rand.nextDouble() < 0.6 ? Material.PRISMARINE : Material.STONE_BRICKS;
                        world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(wallMat, false);
                    }
                }
            }
        }

        // Centre cell (3, 3) at floor level; unlike the other blocks it is set with physics
        // applied.
        Block spawnerBlock = world.getBlockAt(baseX + width / 2, baseY, baseZ + length / 2);
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.DROWNED);
            spawner.update();
        }

        Block chestBlock;
        do { // anywhere inside but on the spawner
            // Interior x and z each run 1 to 5, a 5 by 5 area; only the spawner cell is rejected,
            // so with no other spawner there a draw fails with chance 1 in 25.
            chestBlock = world.getBlockAt(baseX + 1 + rand.nextInt(width - 2), baseY, baseZ + 1 + rand.nextInt(length - 2));
        } while (chestBlock.getType() == Material.SPAWNER);
        chestBlock.setType(Material.CHEST, false);
        // The location and this structure's name reach addChest only once the state confirms a
        // chest.
        if (chestBlock.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
        }
    }
}
