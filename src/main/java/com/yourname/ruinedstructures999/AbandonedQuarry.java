/*
 * Generates a large stepped pit in the overworld, with a ruined hut and wooden scaffolding at its
 * rim and barrels and spawners inside. The spawn search picks a random surface column in the chunk
 * and checks its height, the top block, the biomes and how flat the ground is, giving up after ten
 * tries. The generator then carves the pit from the rim downwards, scatters rubble on the floor,
 * builds the hut and scaffolding, and places loot last. One unseeded Random instance drives every
 * random choice. Chests and barrels are registered with plugin.addChest under the structure's
 * name, so the loot handler can find them.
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
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * Заброшенный карьер с хижиной надсмотрщика, лесами и бочками с лутом.
 */
public class AbandonedQuarry extends RuinedStructures999.Structure {
    /**
     * One random source is shared by the location search and every building step of this
     * structure.
     */
    private final Random rand = new Random();
    /**
     * Sets the pit's radius at rim level and is also used as the bounds of the carving loops and
     * the spawner scatter.
     */
    private final int quarryRadius = 15; 
    /**
     * Sets how many layers the pit goes down. The floor rubble and the barrels are placed relative
     * to this depth.
     */
    private final int quarryDepth = 20;

    public AbandonedQuarry(String name, double spawnChance, Set<Biome> allowedBiomes, Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) return null;

        // Tries up to ten random columns in this chunk. The first column that passes every check
        // is returned, and if none passes the result is null, meaning the chunk gets no quarry.
        for (int attempt = 0; attempt < 10; attempt++) {
            int baseX = chunk.getX() * 16 + rand.nextInt(16);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(16);
            int highestY = world.getHighestBlockYAt(baseX, baseZ);

            // The surface must lie inside the configured Y range and also be no lower than 70,
            // whichever bound is stricter.
            if (highestY < getMinSpawnY() || highestY > getMaxSpawnY() || highestY < 70) continue;
            Block block = world.getBlockAt(baseX, highestY, baseZ);
            // Any block type whose name contains LEAVES is rejected, so the pit is never anchored
            // on a tree canopy.
            if (block.getType().toString().contains("LEAVES")) continue;

            Location base = new Location(world, baseX, highestY, baseZ);
            // An empty biome set accepts any biome. Otherwise the centre and four diagonal points
            // at a 7-block offset (15 / 2 = 7) must all be allowed, and checking stops at the
            // first failure.
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                // Проверка биомов в центре и по углам карьера
                if (!getAllowedBiomes().contains(block.getBiome())) biomeMismatch = true;
                int halfRadius = quarryRadius / 2;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + halfRadius, highestY, baseZ + halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX - halfRadius, highestY, baseZ + halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + halfRadius, highestY, baseZ - halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX - halfRadius, highestY, baseZ - halfRadius).getBiome())) biomeMismatch = true;
                if (biomeMismatch) continue;
            }

            // Counts how many of the 11 x 11 = 121 columns around the centre have a surface within
            // 2 blocks of the centre's height. More than 80 are needed, which is roughly two
            // thirds.
            int flatEnough = 0;
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    // Проверка плоскости рельефа вокруг точки
                    if (Math.abs(world.getHighestBlockYAt(baseX + dx, baseZ + dz) - highestY) < 3) flatEnough++;
                }
            }
            if (flatEnough > 80) return base;
        }
        return null;
    }

    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        // Works layer by layer from the rim down through 20 layers.
        for (int y = baseY; y > baseY - quarryDepth; y--) {
            // The radius shrinks linearly with depth. At baseY it is 15 * 20/20 = 15. Ten layers
            // down it is 15 * 10/20 = 7.5. At the bottom layer, baseY - 19, it is 0.75, which the
            // next line raises to 4.5.
            double currentRadius = quarryRadius * ((y - (baseY - quarryDepth)) / (double) quarryDepth);
            currentRadius = Math.max(4.5, currentRadius);

            for (int x = -quarryRadius; x <= quarryRadius; x++) {
                for (int z = -quarryRadius; z <= quarryRadius; z++) {
                    if (x * x + z * z <= currentRadius * currentRadius) {
                        Block block = world.getBlockAt(baseX + x, y, baseZ + z);

                        // The rim layer is always opened, with about 10% gravel.
                        if (y == baseY) {
                            block.setType(rand.nextDouble() < 0.1 ? Material.GRAVEL : Material.AIR);
                        } else if (rand.nextDouble() < 0.015) {
                            block.setType(rand.nextBoolean() ? Material.COAL_ORE : Material.IRON_ORE);
                        } else if (rand.nextDouble() < 0.1) {
                            block.setType(rand.nextBoolean() ? Material.GRAVEL : Material.ANDESITE);
                        } else if (y > (baseY - quarryDepth) + 2) {
                            block.setType(Material.AIR);
                        } else {
                            block.setType(Material.STONE);
                        }
                    }
                }
            }
        }

        // Генерация захламленного дна
        int floorY = baseY - quarryDepth + 1;
        // The rubble lies on the bottom layer, baseY - 19, and only inside the 4.5-block minimum
        // radius. Each cell has a 20% chance of turning into cobblestone or gravel.
        for (int x = -quarryRadius; x <= quarryRadius; x++) {
            for (int z = -quarryRadius; z <= quarryRadius; z++) {
                if (x*x + z*z <= Math.pow(4.5, 2) && rand.nextDouble() < 0.2) {
                    world.getBlockAt(baseX + x, floorY, baseZ + z).setType(rand.nextBoolean() ? Material.COBBLESTONE : Material.GRAVEL);
                }
            }
        }

        // Хижина надсмотрщика (с верстаком и печью) и леса на краю карьера
        buildOverseerHut(new Location(world, baseX + quarryRadius - 2, baseY, baseZ));
        // The scaffolding column starts 2 below the rim at the west edge, offset 5 blocks in Z.
        buildScaffolding(new Location(world, baseX - quarryRadius + 1, baseY - 2, baseZ + 5));
        
        // Loot is placed after everything else is built, so the barrels and spawners overwrite any
        // block in their way.
        placeLoot(base);
    }

    /**
     * Builds a 5 x 5 hut whose corner is at loc, on a cobblestone floor one block below. Each wall
     * block has an 80% chance of being placed.
     */
    private void buildOverseerHut(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(); int y = loc.getBlockY(); int z = loc.getBlockZ();

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                world.getBlockAt(x + i, y - 1, z + j).setType(Material.COBBLESTONE); // Пол
                for (int k = 0; k < 3; k++) {
                    if ((i == 0 || i == 4 || j == 0 || j == 4) && rand.nextDouble() > 0.2) {
                        world.getBlockAt(x + i, y + k, z + j).setType(Material.OAK_PLANKS);
                    }
                }
                // This slab layer is set after the wall loop for the same cell, so at y + 2 it
                // replaces any top plank. It covers all 25 cells with a 70% chance each.
                if (rand.nextDouble() > 0.3) world.getBlockAt(x + i, y + 2, z + j).setType(Material.OAK_SLAB);
            }
        }
        // Clears two blocks in the middle of the low-Z wall, which makes an opening whether or not
        // the planks were rolled there.
        world.getBlockAt(x + 2, y, z).setType(Material.AIR); // Дверь
        world.getBlockAt(x + 2, y + 1, z).setType(Material.AIR);

        // Внутреннее устройство
        world.getBlockAt(x + 1, y, z + 1).setType(Material.CRAFTING_TABLE);
        world.getBlockAt(x + 3, y, z + 1).setType(Material.FURNACE);
        Block chestBlock = world.getBlockAt(x + 1, y, z + 3);
        chestBlock.setType(Material.CHEST);
        // Регистрация сундука для лута
        if (chestBlock.getState() instanceof Chest) RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
    }

    /**
     * Builds one vertical line, 15 blocks tall, going down from loc. Each level gets an oak log
     * with a 90% chance, and each of its two X neighbours gets a fence with a 60% chance.
     */
    private void buildScaffolding(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(); int y = loc.getBlockY(); int z = loc.getBlockZ();
        for (int i = 0; i < 15; i++) {
            if (rand.nextDouble() > 0.1) world.getBlockAt(x, y - i, z).setType(Material.OAK_LOG);
            if (rand.nextDouble() > 0.4) world.getBlockAt(x + 1, y - i, z).setType(Material.OAK_FENCE);
            if (rand.nextDouble() > 0.4) world.getBlockAt(x - 1, y - i, z).setType(Material.OAK_FENCE);
        }
    }

    private void placeLoot(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX(); int baseY = base.getBlockY(); int baseZ = base.getBlockZ();

        // Бочки с лутом на дне (вместо сундуков), в пределах его радиуса 4.5
        for (int i = 0, barrels = 2 + rand.nextInt(2); i < barrels; i++) {
            int rX = baseX + rand.nextInt(7) - 3;
            int rZ = baseZ + rand.nextInt(7) - 3;
            int rY = baseY - quarryDepth + 2; // На самом дне
            Block barrelBlock = world.getBlockAt(rX, rY, rZ);
            barrelBlock.setType(Material.BARREL);
            // Регистрируем бочку как контейнер
            if (barrelBlock.getState() instanceof Barrel) RuinedStructures999.plugin.addChest(barrelBlock.getLocation(), getName());
        }

        // Спавнеры пещерных пауков и скелетов
        for (int i = 0, spawners = 1 + rand.nextInt(2); i < spawners; i++) {
            // Spawner X and Z offsets fall in -15..14, and Y falls from baseY down to baseY - 14.
            // Because the pit narrows with depth, a spawner can land in solid ground outside it.
            int rX = baseX + rand.nextInt(quarryRadius * 2) - quarryRadius;
            int rZ = baseZ + rand.nextInt(quarryRadius * 2) - quarryRadius;
            int rY = baseY - rand.nextInt(15);
            
            Block spawnerBlock = world.getBlockAt(rX, rY, rZ);
            spawnerBlock.setType(Material.SPAWNER);
            // The entity type only takes effect once update() writes the changed state back to the
            // block.
            if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
                spawner.setSpawnedType(rand.nextBoolean() ? EntityType.CAVE_SPIDER : EntityType.SKELETON);
                spawner.update();
            }
        }
    }
}
