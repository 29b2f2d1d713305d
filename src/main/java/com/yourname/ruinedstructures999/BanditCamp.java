/*
 * Builds a surface camp: a campfire with a pillager spawner buried beneath it, two wagons, two
 * wool tents and stacks of barrels. The spawn search tests a footprint about 13 blocks wide,
 * anchored at base and centred at base + 6. It checks the height range, leaves and biomes, but not
 * flatness. Every piece is placed at fixed offsets from base at the same height, baseY, so uneven
 * ground is not levelled. The pieces are built in order, and later ones overwrite earlier ones
 * where they overlap. Barrels are registered with plugin.addChest so they can be filled from the
 * configured loot.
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
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.EntityType;

/**
 * Заброшенный лагерь разбойников на поверхности с бочками с лутом.
 */
public class BanditCamp extends RuinedStructures999.Structure {
    /**
     * This unseeded generator is shared by the spawn search, the barrel heights and nothing else.
     */
    private final Random rand = new Random();

    public BanditCamp(String name, double spawnChance, Set<Biome> allowedBiomes, Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) return null;

        // Makes ten attempts with base shifted 0..4 blocks into the chunk. The first candidate
        // that passes is returned, and null means no camp.
        for (int attempt = 0; attempt < 10; attempt++) {
            int baseX = chunk.getX() * 16 + rand.nextInt(5);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(5);
            // Высота поверхности в центре лагеря
            int highestY = world.getHighestBlockYAt(baseX + 6, baseZ + 6);

            // The extra bound, highestY < 1, only matters if the configured minimum is lower than
            // 1.
            if (highestY < getMinSpawnY() || highestY > getMaxSpawnY() || highestY < 1) continue;
            Block block = world.getBlockAt(baseX + 6, highestY, baseZ + 6);
            if (block.getType().toString().contains("LEAVES")) continue;

            Location base = new Location(world, baseX, highestY, baseZ);

            // An empty set allows every biome. Otherwise the centre and the four corners at base +
            // 0 and base + 12 on each axis must all be allowed.
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                // Проверка биомов в центре и по углам лагеря
                if (!getAllowedBiomes().contains(block.getBiome())) biomeMismatch = true;
                int halfRadius = 6;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 6 + halfRadius, highestY, baseZ + 6 + halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 6 - halfRadius, highestY, baseZ + 6 + halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 6 + halfRadius, highestY, baseZ + 6 - halfRadius).getBiome())) biomeMismatch = true;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 6 - halfRadius, highestY, baseZ + 6 - halfRadius).getBiome())) biomeMismatch = true;
                if (biomeMismatch) continue;
            }
            // No flatness test is made, so the first column that passes the height, leaf and biome
            // checks is used.
            return base;
        }
        return null;
    }

    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        // Спавнер разбойников под костром
        Block spawnerBlock = world.getBlockAt(baseX + 6, baseY - 1, baseZ + 6);
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.PILLAGER);
            spawner.update();
        }

        world.getBlockAt(baseX + 6, baseY, baseZ + 6).setType(Material.CAMPFIRE);

        // Wagon beds span x..x+3 and z..z+2 from their anchors, plus wheel and fence blocks one
        // block outside that area.
        buildWagon(new Location(world, baseX, baseY, baseZ + 2));
        buildWagon(new Location(world, baseX + 8, baseY, baseZ + 8));
        buildTent(new Location(world, baseX + 8, baseY, baseZ), Material.RED_WOOL);
        buildTent(new Location(world, baseX + 2, baseY, baseZ + 8), Material.BLUE_WOOL);

        // Стопки бочек с лутом из конфига
        placeBarrelStack(new Location(world, baseX + 2, baseY, baseZ + 2));
        placeBarrelStack(new Location(world, baseX + 10, baseY, baseZ + 6));
    }

    /**
     * Lays a 4 x 3 slab bed at loc's height with fence rails on all four sides. The four corner
     * logs are set one block down, at z - 1 and z + 2, so each sits under a side rail or under the
     * bed.
     */
    private void buildWagon(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(); int y = loc.getBlockY(); int z = loc.getBlockZ();

        world.getBlockAt(x, y - 1, z - 1).setType(Material.OAK_LOG); world.getBlockAt(x + 3, y - 1, z - 1).setType(Material.OAK_LOG);
        world.getBlockAt(x, y - 1, z + 2).setType(Material.OAK_LOG); world.getBlockAt(x + 3, y - 1, z + 2).setType(Material.OAK_LOG);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) world.getBlockAt(x + i, y, z + j).setType(Material.OAK_SLAB);
        }
        for (int i = 0; i < 4; i++) {
            world.getBlockAt(x + i, y, z - 1).setType(Material.OAK_FENCE);
            world.getBlockAt(x + i, y, z + 3).setType(Material.OAK_FENCE);
        }
        world.getBlockAt(x - 1, y, z).setType(Material.OAK_FENCE); world.getBlockAt(x - 1, y, z + 1).setType(Material.OAK_FENCE);
        world.getBlockAt(x + 4, y, z).setType(Material.OAK_FENCE); world.getBlockAt(x + 4, y, z + 1).setType(Material.OAK_FENCE);

        // Сиденье возницы из ступенек, повернутых на восток
        Block seat = world.getBlockAt(x - 1, y, z + 2);
        // The type must be set to stairs before getBlockData, or the cast to Stairs would fail.
        // The edited facing is only applied when setBlockData writes it back.
        seat.setType(Material.OAK_STAIRS);
        Stairs stairsData = (Stairs) seat.getBlockData();
        stairsData.setFacing(BlockFace.EAST);
        seat.setBlockData(stairsData);
    }

    /**
     * Builds a flat tent frame in a single Z slice. Fence posts stand two high at x and x + 3, and
     * fences fill the inner middle of y + 2. Wool goes on the outer ends of y + 2 and the two
     * inner blocks of y + 3, forming a peak.
     */
    private void buildTent(Location loc, Material woolColor) {
        World world = loc.getWorld();
        int x = loc.getBlockX(); int y = loc.getBlockY(); int z = loc.getBlockZ();

        world.getBlockAt(x, y, z).setType(Material.OAK_FENCE); world.getBlockAt(x + 3, y, z).setType(Material.OAK_FENCE);
        world.getBlockAt(x, y + 1, z).setType(Material.OAK_FENCE); world.getBlockAt(x + 3, y + 1, z).setType(Material.OAK_FENCE);
        world.getBlockAt(x + 1, y + 2, z).setType(Material.OAK_FENCE); world.getBlockAt(x + 2, y + 2, z).setType(Material.OAK_FENCE);

        world.getBlockAt(x, y + 2, z).setType(woolColor); world.getBlockAt(x + 3, y + 2, z).setType(woolColor);
        world.getBlockAt(x + 1, y + 3, z).setType(woolColor); world.getBlockAt(x + 2, y + 3, z).setType(woolColor);
    }

    private void placeBarrelStack(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX(); int y = loc.getBlockY(); int z = loc.getBlockZ();
        // Each stack is 1 to 3 barrels tall, and every barrel is registered on its own.
        int height = 1 + rand.nextInt(3);
        for (int i = 0; i < height; i++) {
            Block barrelBlock = world.getBlockAt(x, y + i, z);
            barrelBlock.setType(Material.BARREL);
            // Регистрация для лута из конфига
            if (barrelBlock.getState() instanceof Barrel) RuinedStructures999.plugin.addChest(barrelBlock.getLocation(), getName());
        }
    }
}
