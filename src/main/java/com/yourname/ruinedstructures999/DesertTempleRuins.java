/*
 * Picks a surface spot for a ruined sandstone temple and then builds it block by block.
 * findValidSpawnLocation runs once per chunk and returns either null or a Location whose x and z
 * are the footprint's north-west corner and whose y is the ground height sampled at its middle.
 * generate takes that Location as the corner and floor level. Both methods draw from one
 * per-instance Random, so layouts differ between runs. generate works in passes where later passes
 * overwrite earlier ones, so reordering them changes the result; for example, the doorway and
 * rooms are cut after the walls and pillars are laid.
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

public class DesertTempleRuins extends RuinedStructures999.Structure {
    
    private final Random rand = new Random();
    /**
     * Footprint size along x. width, length and height are read by both the spawn search and the
     * build passes, so changing one moves the walls, pillars, rooms and flatness threshold
     * together.
     */
    private final int width = 15;
    private final int length = 15;
    private final int height = 10;
    
    public DesertTempleRuins(String name, double spawnChance, Set<Biome> allowedBiomes, 
                            Map<String, Double> worldSpecificSpawnChances, int minSpawnY, 
                            int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }
    
    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        
        // Only NORMAL-environment worlds qualify; other environments return null before any
        // sampling.
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null;
        }
        
        // Up to ten random tries per chunk; every rejection uses continue, so the method reaches
        // null only after all ten fail.
        for (int attempts = 0; attempts < 10; attempts++) {
            // The corner is offset by only 0 or 1 from the chunk's minimum corner; for chunk x 3
            // this gives 48 or 49, so the 15-wide footprint extends into the next chunk.
            int x = (chunk.getX() * 16) + rand.nextInt(2);
            int z = (chunk.getZ() * 16) + rand.nextInt(2);
            
            // Height is read at the footprint centre, offset 7 on both axes, and that y becomes
            // the floor level for the whole temple.
            int y = world.getHighestBlockYAt(x + 7, z + 7);
            
            if (y < getMinSpawnY() || y > getMaxSpawnY()) {
                continue;
            }
            
            // A fixed floor of 60, applied on top of the configured range.
            if (y < 60) {
                continue;
            }
            
            // The block one below the height read at the centre must be one of the four sand or
            // sandstone types.
            Block block = world.getBlockAt(x + 7, y - 1, z + 7);
            if (block.getType() != Material.SAND && 
                block.getType() != Material.SANDSTONE && 
                block.getType() != Material.RED_SAND &&
                block.getType() != Material.RED_SANDSTONE) {
                continue;
            }
            
            // Built before the biome and flatness checks, but returned only once both pass.
            Location loc = new Location(world, x, y, z);
            
            if (!getAllowedBiomes().isEmpty()) {
                // Check the center and the four corners of the footprint
                boolean biomeOK = getAllowedBiomes().contains(world.getBiome(x + 7, y, z + 7))
                        && getAllowedBiomes().contains(world.getBiome(x, y, z))
                        && getAllowedBiomes().contains(world.getBiome(x + width - 1, y, z))
                        && getAllowedBiomes().contains(world.getBiome(x, y, z + length - 1))
                        && getAllowedBiomes().contains(world.getBiome(x + width - 1, y, z + length - 1));
                if (!biomeOK) continue;
            }
            
            // Counts columns whose top lies within 2 blocks of y (difference under 3), over all
            // 225 columns of the 15 by 15 footprint.
            int flatnessCheck = 0;
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < length; j++) {
                    int blockHeight = world.getHighestBlockYAt(x + i, z + j);
                    if (Math.abs(blockHeight - y) < 3) {
                        flatnessCheck++;
                    }
                }
            }
            
            // 15 * 15 * 0.7 is 157.5, so at least 158 of the 225 columns must pass; the first try
            // that meets this wins.
            if (flatnessCheck > (width * length * 0.7)) {
                return loc;
            }
        }
        
        return null;
    }
    
    @Override
    public void generate(Location loc) {
        World world = loc.getWorld();
        int startX = loc.getBlockX();
        int startY = loc.getBlockY();
        int startZ = loc.getBlockZ();
        
        // Clears a box two blocks wider than the footprint on every side, from 5 below to 5 above
        // the temple height. Layers below startY become sand and the rest become air. Passing
        // false to setType skips physics updates for each placed block, here and in every later
        // pass.
        for (int x = -2; x < width + 2; x++) {
            for (int z = -2; z < length + 2; z++) {
                for (int y = -5; y < height + 5; y++) {
                    Block block = world.getBlockAt(startX + x, startY + y, startZ + z);
                    if (y < 0) {
                        block.setType(Material.SAND, false);
                    } else {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }
        
        // Lays a sandstone floor across the whole footprint at startY - 1, plus a solid ring at
        // startY that forms the bottom course of the outer wall.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                world.getBlockAt(startX + x, startY - 1, startZ + z).setType(Material.SANDSTONE, false);
                
                if (x == 0 || x == width - 1 || z == 0 || z == length - 1) {
                    world.getBlockAt(startX + x, startY, startZ + z).setType(Material.SANDSTONE, false);
                }
            }
        }
        
        // Wall courses run from y 1 to 7, because height - 2 is exclusive. Each edge block is
        // placed with an 80% chance and is plain sandstone 60% of the time, otherwise cut
        // sandstone, which leaves gaps.
        for (int y = 1; y < height - 2; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    if (x == 0 || x == width - 1 || z == 0 || z == length - 1) {
                        if (rand.nextDouble() < 0.8) {
                            Material wallMat = rand.nextDouble() < 0.6 ? 
                                Material.SANDSTONE : Material.CUT_SANDSTONE;
                            world.getBlockAt(startX + x, startY + y, startZ + z).setType(wallMat, false);
                        }
                    }
                    
                    // Four interior pillars at offsets 2 and 12 on each axis; each pillar block is
                    // placed with a 90% chance.
                    if ((x == 2 && z == 2) || (x == 2 && z == length - 3) || 
                        (x == width - 3 && z == 2) || (x == width - 3 && z == length - 3)) {
                        if (rand.nextDouble() < 0.9) {
                            world.getBlockAt(startX + x, startY + y, startZ + z).setType(Material.CHISELED_SANDSTONE, false);
                        }
                    }
                }
            }
        }
        
        // Integer division makes the centre offset 7, so the tower and pit are centred on column
        // (startX + 7, startZ + 7).
        int centerX = startX + width / 2;
        int centerZ = startZ + length / 2;
        
        // Central tower from y 1 to 14. The 5 by 5 ring is filled at 70% per block on every level,
        // while the inner 3 by 3 gets a chiseled cap only at height + 4, leaving the inside hollow
        // below it.
        for (int y = 1; y < height + 5; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                        if (rand.nextDouble() < 0.7) {
                            world.getBlockAt(centerX + x, startY + y, centerZ + z).setType(Material.SANDSTONE, false);
                        }
                    } else if (y == height + 4) {
                        world.getBlockAt(centerX + x, startY + y, centerZ + z).setType(Material.CHISELED_SANDSTONE, false);
                    }
                }
            }
        }
        
        // Cuts a doorway three blocks wide (offsets 6, 7 and 8) and three high in the z = 0 wall,
        // over the ring and random wall blocks already placed.
        for (int y = 0; y < 3; y++) {
            world.getBlockAt(startX + width / 2 - 1, startY + y, startZ).setType(Material.AIR, false);
            world.getBlockAt(startX + width / 2, startY + y, startZ).setType(Material.AIR, false);
            world.getBlockAt(startX + width / 2 + 1, startY + y, startZ).setType(Material.AIR, false);
        }
        
        // Hidden pressure-plate trap with TNT below the center
        int pitX = startX + width / 2;
        int pitZ = startZ + length / 2;
        int pitY = startY - 1; // The plate lies in the floor, open to the room
        
        // Removes a 3 by 3 column five layers deep, starting at floor level. This leaves the floor
        // around the plate open, and the layers from pitY - 2 down stay empty below the TNT.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 0; y < 5; y++) {
                    world.getBlockAt(pitX + x, pitY - y, pitZ + z).setType(Material.AIR, false);
                }
            }
        }
        
        // The plate is set after the clearing loop, at the centre of the removed floor.
        world.getBlockAt(pitX, pitY, pitZ).setType(Material.STONE_PRESSURE_PLATE, false);
        
        // The TNT fills the 3 by 3 directly beneath the plate's layer.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                world.getBlockAt(pitX + x, pitY - 1, pitZ + z).setType(Material.TNT, false);
            }
        }
        
        // Corner room spanning offsets 2 to 5. Clearing three layers of air here also removes the
        // two lowest pillar blocks at offset (2, 2), and the room's floor is relaid as sandstone.
        int room1X = startX + 2;
        int room1Z = startZ + 2;
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                for (int y = 0; y < 3; y++) {
                    world.getBlockAt(room1X + x, startY + y, room1Z + z).setType(Material.AIR, false);
                }
                world.getBlockAt(room1X + x, startY - 1, room1Z + z).setType(Material.SANDSTONE, false);
            }
        }
        
        Block chest1 = world.getBlockAt(room1X + 1, startY, room1Z + 1);
        chest1.setType(Material.CHEST, false);
        // The chest is registered with the plugin through addChest, keyed by its location and the
        // structure name, only if the block state reads back as a chest.
        if (chest1.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chest1.getLocation(), getName());
        }
        
        Block spawner1 = world.getBlockAt(room1X + 2, startY, room1Z + 2);
        spawner1.setType(Material.SPAWNER, false);
        // The pattern binding exposes the spawner state. update() writes the husk type back to the
        // world block; without it, the change stays on the state snapshot only.
        if (spawner1.getState() instanceof CreatureSpawner cs) {
            cs.setSpawnedType(EntityType.HUSK);
            cs.update();
        }
        
        // width - 6 is 9, so the second room spans offsets 9 to 12 in the opposite corner and
        // clears the lower part of the pillar at (12, 12).
        int room2X = startX + width - 6;
        int room2Z = startZ + length - 6;
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                for (int y = 0; y < 3; y++) {
                    world.getBlockAt(room2X + x, startY + y, room2Z + z).setType(Material.AIR, false);
                }
                world.getBlockAt(room2X + x, startY - 1, room2Z + z).setType(Material.SANDSTONE, false);
            }
        }
        
        Block chest2 = world.getBlockAt(room2X + 1, startY, room2Z + 1);
        chest2.setType(Material.CHEST, false);
        if (chest2.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chest2.getLocation(), getName());
        }
        
        Block spawner2 = world.getBlockAt(room2X + 2, startY, room2Z + 2);
        spawner2.setType(Material.SPAWNER, false);
        if (spawner2.getState() instanceof CreatureSpawner cs) {
            cs.setSpawnedType(EntityType.HUSK);
            cs.update();
        }
    }
}
