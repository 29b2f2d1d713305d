/*
 * Places a small ruined 5x5 house in the Overworld, with a chest buried under a slab in its floor.
 * findValidSpawnLocation picks a surface point whose footprint stays inside the chunk. generate
 * clears the space, then lays floor, walls, roof, cobwebs, vines and last the chest, each layer
 * drawing from the same unseeded Random so no two houses match. The chest is handed to the
 * plugin's addChest under this structure's name.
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
import org.bukkit.block.data.type.Slab;

public class RuinedHouse extends RuinedStructures999.Structure {
    /**
     * Walls rise height blocks from baseY, and the roof shares their top course at baseY+3.
     */
    private final int width = 5;
    private final int length = 5;
    private final int height = 4;
    private final Random rand = new Random();

    public RuinedHouse(String name, double spawnChance, Set<Biome> allowedBiomes, Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null; // Only Overworld
        }
        for (int attempt = 0; attempt < 10; attempt++) {
            // nextInt(12) keeps the base at offset 0–11, so the 5-block footprint ends by offset
            // 15 and stays in this chunk.
            int baseX = chunk.getX() * 16 + rand.nextInt(12); // Keep within chunk, account for length
            int baseZ = chunk.getZ() * 16 + rand.nextInt(12);
            int highestY = world.getHighestBlockYAt(baseX + 2, baseZ + 2); // Center of 5x5 house
            // Check Y-level
            if (highestY < getMinSpawnY() || highestY > getMaxSpawnY() || highestY < 1) {
                continue;
            }
            // Check if on leaves (common above trees)
            Block block = world.getBlockAt(baseX + 2, highestY, baseZ + 2);
            if (block.getType().toString().contains("LEAVES")) {
                continue; // Skip trees
            }
            Location base = new Location(world, baseX, highestY, baseZ);
            // Biome check (sample corners and center)
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                // Center
                if (!getAllowedBiomes().contains(block.getBiome())) {
                    biomeMismatch = true;
                }
                // Corners
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX, highestY, baseZ).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + width - 1, highestY, baseZ).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX, highestY, baseZ + length - 1).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + width - 1, highestY, baseZ + length - 1).getBiome())) {
                    biomeMismatch = true;
                }
                if (biomeMismatch) {
                    continue;
                }
            }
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

        // Clear area
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height + 2; y++) {
                for (int z = 0; z < length; z++) {
                    world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.AIR, false);
                }
            }
        }

        // Generate floor
        Location chestLocation = null;
        // nextInt(width-2) gives 0–2, so the chest cell is one of the inner offsets 1–3.
        int chestX = baseX + 1 + rand.nextInt(width - 2); // Random interior position
        int chestZ = baseZ + 1 + rand.nextInt(length - 2);
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                Block block = world.getBlockAt(baseX + x, baseY - 1, baseZ + z);
                // 10% dirt; the rest splits 60/40, so about 54% cobblestone and 36% planks
                // overall.
                if (rand.nextDouble() < 0.1) { // 10% dirt
                    block.setType(Material.DIRT);
                } else {
                    block.setType(rand.nextDouble() < 0.6 ? Material.COBBLESTONE : Material.OAK_PLANKS);
                }
                if (x == chestX - baseX && z == chestZ - baseZ) {
                    // Place broken slab for chest
                    block.setType(Material.OAK_SLAB, false);
                    Slab slab = (Slab) block.getBlockData();
                    slab.setType(Slab.Type.BOTTOM);
                    block.setBlockData(slab);
                    chestLocation = new Location(world, chestX, baseY - 2, chestZ); // Chest under slab
                }
            }
        }

        // Generate walls
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    boolean isCorner = (x == 0 || x == width - 1) && (z == 0 || z == length - 1);
                    boolean isWall = !isCorner && (x == 0 || x == width - 1 || z == 0 || z == length - 1);
                    // Corners are handled only on the y==0 pass: 70% of corners get a log column,
                    // and each of its three lowest blocks then appears with 80% odds.
                    if (isCorner && y == 0) { // each corner column once
                        // Log corners, leave gaps for broken look
                        if (rand.nextDouble() > 0.3) { // 70% chance to place log
                            for (int i = 0; i < height - 1; i++) { // Stop before roof
                                if (rand.nextDouble() > 0.2) { // 80% per block for gaps
                                    world.getBlockAt(baseX + x, baseY + i, baseZ + z).setType(Material.OAK_LOG, false);
                                }
                            }
                        }
                    } else if (isWall) {
                        // Cobblestone/mossy walls, random gaps
                        if (rand.nextDouble() > 0.4) { // 60% chance to place wall
                            Material wallMat = rand.nextDouble() < 0.7 ? Material.COBBLESTONE : Material.MOSSY_COBBLESTONE;
                            world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(wallMat, false);
                        }
                    }
                }
            }
        }

        // Generate roof (partial)
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // The roof shares the top wall course, so a plank replaces any wall block at that
                // cell.
                if (rand.nextDouble() < 0.35) { // 35% roof coverage
                    world.getBlockAt(baseX + x, baseY + height - 1, baseZ + z).setType(Material.OAK_PLANKS);
                }
            }
        }

        // Generate cobwebs
        for (int i = 0, cobwebs = 2 + rand.nextInt(3); i < cobwebs; i++) {
            int cobwebX = baseX + rand.nextInt(width);
            int cobwebY = baseY + rand.nextInt(height);
            int cobwebZ = baseZ + rand.nextInt(length);
            // Only empty cells take a web, so 2–4 tries can give fewer webs.
            if (world.getBlockAt(cobwebX, cobwebY, cobwebZ).getType() == Material.AIR) {
                world.getBlockAt(cobwebX, cobwebY, cobwebZ).setType(Material.COBWEB, false);
            }
        }

        // Generate vines
        for (int i = 0, vines = 5 + rand.nextInt(5); i < vines; i++) {
            int vineX = baseX + rand.nextInt(width);
            int vineY = baseY + rand.nextInt(height);
            int vineZ = baseZ + rand.nextInt(length);
            // Hanging under a solid block, into air only
            if (world.getBlockAt(vineX, vineY, vineZ).getType().isSolid() && world.getBlockAt(vineX, vineY - 1, vineZ).getType() == Material.AIR) {
                world.getBlockAt(vineX, vineY - 1, vineZ).setType(Material.VINE, false);
            }
        }

        // Place chest under broken slab
        if (chestLocation != null) {
            Block chestBlock = world.getBlockAt(chestLocation);
            chestBlock.setType(Material.CHEST, false);
            if (chestBlock.getState() instanceof Chest) {
                RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
            }
        }
    }
}
