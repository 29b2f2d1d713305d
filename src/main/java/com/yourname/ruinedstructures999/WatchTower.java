/*
 * Finds a surface column not topped by leaves and builds a ruined 5 by 5 tower there, with a
 * ladder on the east wall up to a fenced stone platform. Four fence posts capped with slabs rise
 * from the platform corners, a skeleton spawner hangs from a chain at the centre, and there is a
 * chest. generate clears the volume to air, then places walls, ladder, platform, railing, posts
 * and spawner in that order, so later steps overwrite earlier ones. The chest is placed by a task
 * scheduled on the plugin, so it appears only after generate has returned.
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
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.type.Ladder;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitRunnable;

public class WatchTower extends RuinedStructures999.Structure {
    /**
     * Width and length also set the search offsets and biome corners; height 13 puts the platform
     * at base + 11.
     */
    private final int width = 5, length = 5, height = 13;
    private final Random rand = new Random();

    public WatchTower(String name, double spawnChance, Set<Biome> allowedBiomes,
                     Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY,
                     List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        // There is no environment check, so any world is searched.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Offsets 0 to 11 keep the 5-wide footprint within the chunk: 11 + 4 = 15.
            int baseX = chunk.getX() * 16 + rand.nextInt(12);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(12);
            // Height is sampled only at the centre column; the corners are neither levelled nor
            // checked for height.
            int highestY = world.getHighestBlockYAt(baseX + width/2, baseZ + length/2);
            // highestY < 1 also rejects columns at or below y 0.
            if (highestY < getMinSpawnY() || highestY > getMaxSpawnY() || highestY < 1) {
                continue;
            }
            Block block = world.getBlockAt(baseX + width/2, highestY, baseZ + length/2);
            // Any material whose name contains LEAVES is rejected, keeping the tower off tree
            // canopy.
            if (!block.getType().toString().contains("LEAVES")) {
                Location base = new Location(world, baseX, highestY, baseZ);
                if (!getAllowedBiomes().isEmpty()) {
                    boolean biomeMismatch = false;
                    // Biomes are read at highestY for the centre block and the four footprint
                    // corners; the first mismatch skips the attempt.
                    if (!getAllowedBiomes().contains(block.getBiome())) {
                        biomeMismatch = true;
                    }
                    // The four corners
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
        }
        return null;
    }

    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        // Clears layers from baseY upward, so the block reported as highest is itself replaced.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.AIR, false);
                }
            }
        }

        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    boolean isWall = x == 0 || x == width - 1 || z == 0 || z == length - 1;
                    // Perimeter cells in layers 0 to 11 become cracked bricks with 85 percent
                    // chance; the other 15 percent stay air from the clearing pass.
                    if (isWall && rand.nextDouble() >= 0.15) {
                        world.getBlockAt(baseX + x, baseY + y, baseZ + z).setType(Material.CRACKED_STONE_BRICKS, false);
                    }
                }
            }
        }

        // Ladder column lies in the east wall line at z offset 2, midway between the corners.
        int ladderX = baseX + width - 1;
        int ladderZ = baseZ + length / 2;
        int ladderEndY = baseY + height - 2;
        for (int y = baseY; y <= ladderEndY; y++) {
            Block behind = world.getBlockAt(ladderX - 1, y, ladderZ);
            // The inside neighbour at x offset 3 is made solid for the full height, so every
            // ladder block has support to its west.
            behind.setType(Material.CRACKED_STONE_BRICKS, false);
            Block block = world.getBlockAt(ladderX, y, ladderZ);
            block.setType(Material.LADDER, false);
            // The cast holds because the block was set to LADDER just above.
            Ladder ladderData = (Ladder) block.getBlockData();
            ladderData.setFacing(BlockFace.EAST); // away from its support, on the west
            block.setBlockData(ladderData, false);
        }

        // Same level as the ladder's last block, baseY + 11, so the platform overwrites the top
        // wall layer.
        int platformY = baseY + height - 2;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                if (baseX + x == ladderX && baseZ + z == ladderZ) continue; // the ladder's top block, which reaches the platform
                world.getBlockAt(baseX + x, platformY, baseZ + z).setType(Material.STONE_BRICKS, false);
            }
        }

        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                boolean edgeX = x == 0 || x == width - 1;
                boolean edgeZ = z == 0 || z == length - 1;
                // On the east edge only z offsets 0 and 4 get fences, leaving 1 to 3 open; every
                // other perimeter cell gets a rail.
                if ((edgeX || edgeZ) && !(x == width - 1 && z >= 1 && z <= length - 2)) { // a gap above the ladder
                    world.getBlockAt(baseX + x, platformY + 1, baseZ + z).setType(Material.OAK_FENCE, false);
                }
            }
        }

        // Each corner gets fence posts from platformY + 1 to + 4, replacing the railing corner at
        // + 1, and an oak slab at + 5.
        int[][] corners = { {baseX, baseZ}, {baseX + width - 1, baseZ}, {baseX, baseZ + length - 1}, {baseX + width - 1, baseZ + length - 1} };
        for (int[] c : corners) {
            int cx = c[0];
            int cz = c[1];
            for (int y = platformY + 1; y <= platformY + 4; y++) {
                world.getBlockAt(cx, y, cz).setType(Material.OAK_FENCE, false);
            }
            world.getBlockAt(cx, platformY + 5, cz).setType(Material.OAK_SLAB, false);
        }

        int chainX = baseX + width / 2;
        int chainZ = baseZ + length / 2;
        world.getBlockAt(chainX, platformY + 5, chainZ).setType(Material.CHAIN, false);
        // Hung one block below the chain at the centre column, four blocks above the platform.
        Block spawnerBlock = world.getBlockAt(chainX, platformY + 4, chainZ);
        spawnerBlock.setType(Material.SPAWNER, false);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.SKELETON);
            spawner.update();
        }

        // Held in locals that the anonymous task captures; the chest goes two above the platform,
        // one block toward +z from the centre.
        int chestX = chainX;
        int chestY = platformY + 2;
        int chestZ = chainZ + 1;
        // Place the chest on the next server tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs once on the main server thread a tick later, after generate has returned;
                // it uses the captured world and getName.
                Block chestBlock = world.getBlockAt(chestX, chestY, chestZ);
                chestBlock.setType(Material.CHEST, false);
                // The location and this structure's name reach addChest only once the state
                // confirms a chest.
                if (chestBlock.getState() instanceof Chest) {
                    RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
                }
            }
        }.runTask(RuinedStructures999.plugin);
    }
}
