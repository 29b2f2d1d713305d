/*
 * Carves a ruined 10 x 10 room, 6 blocks high, into underground or open space, with a rubble
 * floor, patchy walls, a partial roof, ore, barrels and a pillager spawner. The spawn search scans
 * each candidate column from the top of the Y range downward. It looks for standing room above
 * solid ground, then checks the biomes and how solid the ground under the footprint is. The
 * generator clears the space, then lays the floor, walls and roof, cuts doorways, swaps in ore and
 * finally adds the containers and the spawner. Most blocks are set with physics disabled. The
 * barrels and the spawner use the default form of setType.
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
import org.bukkit.block.Barrel;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * Генерация обрушившейся каверны со спавнером арбалетчиков.
 */
public class CollapsedMineShaft extends RuinedStructures999.Structure {
    /**
     * One unseeded source is used for the spawn search and all the random block choices.
     */
    private final Random rand = new Random();
    /**
     * Together with length and height, sets the room's size. The room spans baseX..baseX+9,
     * baseY..baseY+5 and baseZ..baseZ+9.
     */
    private final int width = 10;
    private final int length = 10;
    private final int height = 6;

    public CollapsedMineShaft(String name, double spawnChance, Set<Biome> allowedBiomes, Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        // Unlike the surface structures, this one has no dimension check. Up to ten bases are
        // tried, each shifted 0..6 blocks into the chunk.
        for (int attempt = 0; attempt < 10; attempt++) {
            int baseX = chunk.getX() * 16 + rand.nextInt(7);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(7);

            // Scans from the maximum Y downward and takes the first level where the centre column
            // (base + 5) has solid ground with two air blocks above it.
            for (int y = getMaxSpawnY(); y >= getMinSpawnY(); y--) {
                Block blockBelow = world.getBlockAt(baseX + 5, y - 1, baseZ + 5);
                Block blockAt = world.getBlockAt(baseX + 5, y, baseZ + 5);
                Block blockAbove = world.getBlockAt(baseX + 5, y + 1, baseZ + 5);

                if (blockBelow.getType().isSolid() && blockAt.getType().isAir() && blockAbove.getType().isAir()) {
                    Location base = new Location(world, baseX, y, baseZ);
                    
                    // An empty set accepts any biome. Otherwise the centre and the four footprint
                    // corners must all be allowed. A mismatch continues the Y scan at the next
                    // lower level, not the next attempt.
                    if (!getAllowedBiomes().isEmpty()) {
                        boolean biomeMismatch = false;
                        int halfWidth = width / 2;
                        int halfLength = length / 2;
                        if (!getAllowedBiomes().contains(world.getBiome(baseX + halfWidth, y, baseZ + halfLength))) biomeMismatch = true;
                        if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX, y, baseZ))) biomeMismatch = true;
                        if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + width - 1, y, baseZ))) biomeMismatch = true;
                        if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX, y, baseZ + length - 1))) biomeMismatch = true;
                        if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + width - 1, y, baseZ + length - 1))) biomeMismatch = true;
                        if (biomeMismatch) continue;
                    }

                    // Под основанием должно быть больше 80% твердых блоков
                    int flatEnough = 0;
                    for (int dx = 0; dx < width; dx++) {
                        for (int dz = 0; dz < length; dz++) {
                            if (world.getBlockAt(baseX + dx, y - 1, baseZ + dz).getType().isSolid()) flatEnough++;
                        }
                    }
                    // The threshold is 10 * 10 * 0.8 = 80, so at least 81 of the 100 blocks under
                    // the footprint must be solid.
                    if (flatEnough > (width * length * 0.8)) return base;
                }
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

        // Расчищаем пустоту каверны через setType(Material, false), чтобы избежать обновления физики
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.AIR, false);
                }
            }
        }

        // Пол из гравия, земли и булыжника
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // The floor is about 30% gravel, 0.7 * 0.6 = 42% dirt and 28% cobblestone.
                Material floorMat = (rand.nextDouble() < 0.3) ? Material.GRAVEL : (rand.nextDouble() < 0.6) ? Material.DIRT : Material.COBBLESTONE;
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(floorMat, false);
            }
        }

        // Wall cells, on the outer ring at every height, are stone or cobblestone 70% of the time,
        // oak fence 0.3 * 0.2 = 6% of the time, and otherwise stay air. Roof planks only cover
        // interior cells.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    boolean isWall = (x == 0 || x == width - 1 || z == 0 || z == length - 1);
                    boolean isRoof = (y == height - 1);

                    if (isWall) {
                        if (rand.nextDouble() < 0.7) {
                            Material wallMat = rand.nextDouble() < 0.5 ? Material.COBBLESTONE : Material.STONE;
                            world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(wallMat, false);
                        } else if (rand.nextDouble() < 0.2) {
                            world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.OAK_FENCE, false);
                        }
                    } else if (isRoof && rand.nextDouble() < 0.6) {
                        world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.OAK_PLANKS, false);
                    }
                }
            }
        }

        // Opens 3-wide, 2-high doorways at X offsets 4..6 in both the low-Z and the high-Z walls.
        // Because this runs after the walls, any wall block there is removed.
        for (int i = 0; i < 3; i++) {
            world.getBlockAt(baseX + (width / 2) - 1 + i, baseY, baseZ).setType(Material.AIR, false);
            world.getBlockAt(baseX + (width / 2) - 1 + i, baseY + 1, baseZ).setType(Material.AIR, false);
        }
        for (int i = 0; i < 3; i++) {
            world.getBlockAt(baseX + (width / 2) - 1 + i, baseY, baseZ + length - 1).setType(Material.AIR, false);
            world.getBlockAt(baseX + (width / 2) - 1 + i, baseY + 1, baseZ + length - 1).setType(Material.AIR, false);
        }

        // Makes five tries at an ore. Each one only replaces a block that is already solid, so a
        // try that lands on air does nothing. The chances are coal 40%, iron 0.6 * 0.7 = 42% and
        // copper 18%.
        for (int i = 0; i < 5; i++) {
            int rX = rand.nextInt(width);
            int rY = rand.nextInt(height - 1) + 1;
            int rZ = rand.nextInt(length);
            if (world.getBlockAt(baseX + rX, baseY + rY, baseZ + rZ).getType().isSolid()) {
                Material ore = rand.nextDouble() < 0.4 ? Material.COAL_ORE : rand.nextDouble() < 0.7 ? Material.IRON_ORE : Material.COPPER_ORE;
                world.getBlockAt(baseX + rX, baseY + rY, baseZ + rZ).setType(ore, false);
            }
        }

        // Стопки бочек, зарегистрированные для лута
        for (int i = 0; i < 3; i++) {
            int stackX = baseX + 1 + i * 3;
            int stackZ = baseZ + 1;
            for (int j = 0; j < 3; j++) {
                Block barrelBlock = world.getBlockAt(stackX, baseY + j, stackZ);
                barrelBlock.setType(Material.BARREL);
                if (barrelBlock.getState() instanceof Barrel) RuinedStructures999.plugin.addChest(barrelBlock.getLocation(), getName());
            }
        }

        // Спавнер в центре каверны
        Block spawnerBlock = world.getBlockAt(baseX + (width / 2), baseY, baseZ + (length / 2));
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.PILLAGER);
            spawner.update();
        }
    }
}
