/*
 * Picks a seabed spot under water in an overworld chunk and builds a graveyard there: a 31 by 31
 * patch of gravel, sand or clay with scattered seagrass, a random set of small grave markers, one
 * grave with a drowned spawner and a barrel buried under it, and a crypt holding a second spawner
 * and a chest. findValidSpawnLocation returns the liquid block just above solid ground. generate
 * treats that level as where markers and seagrass stand, and lays the ground one block lower.
 * Every random choice, in the search and in each build step, comes from the one Random field.
 */
package com.yourname.ruinedstructures999;

import java.util.ArrayList;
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

public class SunkenGraveyard extends RuinedStructures999.Structure {
    /**
     * Created without a seed, so layouts differ between runs.
     */
    private final Random rand = new Random();

    public SunkenGraveyard(String name, double spawnChance, Set<Biome> allowedBiomes,
                          Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY,
                          List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        // Any environment other than NORMAL returns null at once.
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null;
        }

        // Up to 15 random columns are tried; each failed check moves to the next attempt, and null
        // means all of them failed.
        for (int attempt = 0; attempt < 15; attempt++) {
            // Local offset 0 to 15, so chunk x 3 gives world x 48 to 63.
            int baseX = chunk.getX() * 16 + rand.nextInt(16);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(16);
            // Target 10 to 29 blocks below sea level
            int y = world.getSeaLevel() - 10 - rand.nextInt(20);
            // With sea level 63 the draw gives 34 to 53; a value outside the configured range
            // skips the attempt rather than being clamped.
            if (y < getMinSpawnY() || y > getMaxSpawnY()) {
                continue;
            }
            // An empty allowed-biome set lets any biome pass.
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                // Check the center biome
                if (!getAllowedBiomes().contains(world.getBiome(baseX, y, baseZ))) {
                    biomeMismatch = true;
                }
                // Check corner points of a 15x15 area
                int halfRadius = 7;
                // Corners lie 7 blocks out, so they can fall in neighbouring chunks; once the flag
                // is set, the remaining lookups are skipped.
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + halfRadius, y, baseZ + halfRadius))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX - halfRadius, y, baseZ + halfRadius))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX + halfRadius, y, baseZ - halfRadius))) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBiome(baseX - halfRadius, y, baseZ - halfRadius))) {
                    biomeMismatch = true;
                }
                if (biomeMismatch) {
                    continue; // Not all tested biomes match
                }
            }
            Block block = world.getBlockAt(baseX, y, baseZ);
            Block blockAbove = world.getBlockAt(baseX, y + 1, baseZ);
            // Needs a non-passable block with liquid directly on top; the returned y + 1 is that
            // liquid block, so the structure starts on the seabed inside the water.
            if (!block.isPassable() && blockAbove.isLiquid()) {
                return new Location(world, baseX, y + 1, baseZ);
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
        // Half-width: the ground loops cover offsets -15 to 15, a 31-block square.
        int size = 15;
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                // Chained draw: gravel with chance 0.4, otherwise sand or clay evenly, giving 40,
                // 30 and 30 percent.
                Material groundMat = rand.nextDouble() < 0.4 ? Material.GRAVEL : rand.nextDouble() < 0.5 ? Material.SAND : Material.CLAY;
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(groundMat);
                // Seagrass replaces whatever stands at the base level in about 30 percent of
                // cells.
                if (rand.nextDouble() < 0.3) {
                    world.getBlockAt(baseX + x, baseY, baseZ + z).setType(Material.SEAGRASS);
                }
            }
        }

        List<Location> graveLocations = new ArrayList<>();
        // 10 to 17 draws; offsets run -15 to 14, so the last row and column of the ground square
        // never get a grave.
        for (int i = 0, graves = 10 + rand.nextInt(8); i < graves; i++) {
            int gX = baseX + rand.nextInt(size * 2) - size;
            int gZ = baseZ + rand.nextInt(size * 2) - size;
            Location graveLoc = new Location(world, gX, baseY, gZ);
            // Both points share y, so this is a horizontal distance; draws within 4 blocks of the
            // centre are dropped, and a repeated position is built again and listed twice.
            if (graveLoc.distance(base) > 4) {
                buildGrave(world, graveLoc);
                graveLocations.add(graveLoc);
            }
        }

        // Every draw may be dropped, leaving the list empty; this guard avoids nextInt(0), which
        // throws.
        if (!graveLocations.isEmpty()) {
            Location hiddenGrave = graveLocations.get(rand.nextInt(graveLocations.size()));
            // Three below the marker is two below the ground layer at baseY - 1, with the barrel
            // directly above at baseY - 2.
            Block spawnerBlock = world.getBlockAt(hiddenGrave.getBlockX(), hiddenGrave.getBlockY() - 3, hiddenGrave.getBlockZ());
            spawnerBlock.setType(Material.SPAWNER);
            // getState gives a snapshot; update() writes the spawned type back to the block.
            if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
                spawner.setSpawnedType(EntityType.DROWNED);
                spawner.update();
            }

            Block coffinBlock = world.getBlockAt(hiddenGrave.getBlockX(), hiddenGrave.getBlockY() - 2, hiddenGrave.getBlockZ());
            coffinBlock.setType(Material.BARREL);
            // The barrel location and this structure's name reach addChest only once the state
            // confirms a barrel.
            if (coffinBlock.getState() instanceof Barrel) {
                RuinedStructures999.plugin.addChest(coffinBlock.getLocation(), getName());
            }
        }

        // Corner at offset +7, +7; the 6 by 6 crypt spans offsets 7 to 12, inside the ground
        // square, and its blocks can replace graves placed there.
        buildCrypt(world, new Location(world, baseX + size/2, baseY, baseZ + size/2));
    }

    /**
     * One marker, each shape with chance one in three: a two-high pillar of mossy stone or
     * prismarine bricks, a single stone brick slab, or a two-high mossy cobblestone wall.
     */
    private void buildGrave(World world, Location loc) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        Material mat = rand.nextDouble() < 0.6 ? Material.MOSSY_STONE_BRICKS : Material.PRISMARINE_BRICKS;
        
        int type = rand.nextInt(3);
        if (type == 0) {
            world.getBlockAt(x, y, z).setType(mat);
            world.getBlockAt(x, y + 1, z).setType(mat);
        } else if (type == 1) {
            world.getBlockAt(x, y, z).setType(Material.STONE_BRICK_SLAB);
        } else {
            world.getBlockAt(x, y, z).setType(Material.MOSSY_COBBLESTONE_WALL);
            world.getBlockAt(x, y + 1, z).setType(Material.MOSSY_COBBLESTONE_WALL);
        }
    }

    /**
     * Builds a 6 by 6 by 4 shell from loc as its lowest corner; every cell makes a draw and is
     * placed only above 0.35, about 65 percent. The outer ring takes cracked stone bricks at all
     * four levels. Interior cells get a prismarine slab only at the top level, and those below are
     * left as they were.
     */
    private void buildCrypt(World world, Location loc) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < 4; k++) {
                    if (rand.nextDouble() > 0.35) {
                        if (i == 0 || i == 5 || j == 0 || j == 5) {
                            world.getBlockAt(x + i, y + k, z + j).setType(Material.CRACKED_STONE_BRICKS);
                        } else if (k == 3) {
                            world.getBlockAt(x + i, y + k, z + j).setType(Material.PRISMARINE_SLAB);
                        }
                    }
                }
            }
        }

        // Spawner and chest sit side by side on the interior floor at offsets (2, 2) and (3, 2),
        // and unlike the walls they are always placed.
        Block spawnerBlock = world.getBlockAt(x + 2, y, z + 2);
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.DROWNED);
            spawner.update();
        }

        Block chestBlock = world.getBlockAt(x + 3, y, z + 2);
        chestBlock.setType(Material.CHEST);
        if (chestBlock.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
        }
    }
}
