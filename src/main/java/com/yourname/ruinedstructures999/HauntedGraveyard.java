/*
 * Chooses a flat overworld spot and builds a walled graveyard around it, with scattered graves,
 * one grave hiding a spawner and barrel, and a small sunken crypt. findValidSpawnLocation returns
 * the centre of the site, and generate builds outward from that centre up to 15 blocks on each
 * axis. The private builders and isFlatEnough share the instance's single Random. generate calls
 * them in a fixed order: clearing and ground first, then perimeter, graves, the hidden grave and
 * the crypt, each placing over what came before.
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

public class HauntedGraveyard extends RuinedStructures999.Structure {
    
    private final Random rand = new Random();
    
    public HauntedGraveyard(String name, double spawnChance, Set<Biome> allowedBiomes, 
                           Map<String, Double> worldSpecificSpawnChances, int minSpawnY, 
                           int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }
    
    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null;
        }
        
        // Ten tries per chunk. The column can be anywhere in the chunk, and the site may reach up
        // to 15 blocks beyond it.
        for (int attempts = 0; attempts < 10; attempts++) {
            int x = (chunk.getX() * 16) + rand.nextInt(16);
            int z = (chunk.getZ() * 16) + rand.nextInt(16);
            
            int y = world.getHighestBlockYAt(x, z);
            
            if (y < getMinSpawnY() || y > getMaxSpawnY()) {
                continue;
            }
            
            if (y < 63) {
                continue;
            }
            
            // Any material whose enum name contains LEAVES rejects the spot, so a tree canopy is
            // not taken as ground.
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().toString().contains("LEAVES")) {
                continue;
            }
            
            Location loc = new Location(world, x, y, z);
            
            // Samples a 31 by 31 area, matching the square generate clears, allowing up to 3
            // blocks of height difference.
            if (!isFlatEnough(loc, 15, 3)) {
                continue;
            }
            
            if (!getAllowedBiomes().isEmpty()) {
                // Samples the centre and four diagonal points 7 blocks out, and all five must be
                // allowed; an empty allowed set skips the check.
                boolean biomeOK = getAllowedBiomes().contains(world.getBiome(x, y, z))
                        && getAllowedBiomes().contains(world.getBiome(x + 7, y, z + 7))
                        && getAllowedBiomes().contains(world.getBiome(x - 7, y, z + 7))
                        && getAllowedBiomes().contains(world.getBiome(x + 7, y, z - 7))
                        && getAllowedBiomes().contains(world.getBiome(x - 7, y, z - 7));
                if (!biomeOK) {
                    continue;
                }
            }
            
            return loc;
        }
        
        return null;
    }
    
    @Override
    public void generate(Location loc) {
        World world = loc.getWorld();
        int baseX = loc.getBlockX();
        int baseY = loc.getBlockY();
        int baseZ = loc.getBlockZ();
        int size = 15;
        
        // For every column of the 31 by 31 square, clears ten layers from baseY upward and
        // repaints the ground layer below.
        for (int i = -size; i <= size; i++) {
            for (int j = -size; j <= size; j++) {
                
                for (int h = 0; h < 10; h++) {
                    world.getBlockAt(baseX + i, baseY + h, baseZ + j).setType(Material.AIR);
                }
                
                // 30% podzol; otherwise a second roll splits the rest evenly, giving 35% coarse
                // dirt and 35% grass block.
                Material ground = rand.nextDouble() < 0.3 ? Material.PODZOL : 
                                  (rand.nextDouble() < 0.5 ? Material.COARSE_DIRT : Material.GRASS_BLOCK);
                world.getBlockAt(baseX + i, baseY - 1, baseZ + j).setType(ground);
            }
        }
        
        buildPerimeter(world, baseX, baseY, baseZ, size);
        
        List<Location> graveLocations = new ArrayList<>();
        
        // Draws 15 to 24 candidate graves. Offsets come from nextInt(30) - 15, so they range from
        // -15 to 14 and can land on the perimeter line.
        for (int i = 0, graves = 15 + rand.nextInt(10); i < graves; i++) {
            int gx = baseX + rand.nextInt(size * 2) - size;
            int gz = baseZ + rand.nextInt(size * 2) - size;
            Location graveLoc = new Location(world, gx, baseY, gz);
            
            // Candidates within 5 blocks of the centre are dropped rather than retried, so fewer
            // graves than drawn may appear. Both points share baseY, so this is a horizontal
            // distance.
            if (graveLoc.distance(loc) > 5) {
                buildGrave(world, graveLoc);
                graveLocations.add(graveLoc);
            }
        }
        
        // Skipped only if every candidate fell within the centre radius.
        if (!graveLocations.isEmpty()) {
            // One random grave hides a spawner and a loot barrel underneath
            Location hiddenGrave = graveLocations.get(rand.nextInt(graveLocations.size()));
            
            // The spawner sits three below the grave's base and the barrel two below, stacked
            // directly under the marker.
            Block spawnerBlock = world.getBlockAt(hiddenGrave.getBlockX(), hiddenGrave.getBlockY() - 3, hiddenGrave.getBlockZ());
            spawnerBlock.setType(Material.SPAWNER);
            if (spawnerBlock.getState() instanceof CreatureSpawner cs) {
                cs.setSpawnedType(EntityType.ZOMBIE);
                cs.update();
            }
            
            Block coffinBlock = world.getBlockAt(hiddenGrave.getBlockX(), hiddenGrave.getBlockY() - 2, hiddenGrave.getBlockZ());
            coffinBlock.setType(Material.BARREL); 
            // Barrels are registered through the same addChest call as chests, so the plugin
            // tracks them as loot containers too.
            if (coffinBlock.getState() instanceof Barrel) {
                RuinedStructures999.plugin.addChest(coffinBlock.getLocation(), getName());
            }
        }
        
        // size / 2 is 7, so the crypt's corner is at (baseX - 7, baseZ - 7) and it spans to baseX
        // - 3, inside the cleared square.
        buildCrypt(world, new Location(world, baseX - size/2, baseY, baseZ - size/2));
    }
    
    /**
     * Builds a square ring of radius r at ground level cy. Each side rolls separately per block,
     * keeping about 60% of them, and corner blocks get two rolls because they lie on two sides.
     */
    private void buildPerimeter(World world, int cx, int cy, int cz, int r) {
        for (int i = -r; i <= r; i++) {
            if (rand.nextDouble() > 0.4) world.getBlockAt(cx + i, cy, cz - r).setType(Material.STONE_BRICK_WALL);
            if (rand.nextDouble() > 0.4) world.getBlockAt(cx + i, cy, cz + r).setType(Material.STONE_BRICK_WALL);
            if (rand.nextDouble() > 0.4) world.getBlockAt(cx - r, cy, cz + i).setType(Material.STONE_BRICK_WALL);
            if (rand.nextDouble() > 0.4) world.getBlockAt(cx + r, cy, cz + i).setType(Material.STONE_BRICK_WALL);
        }
    }
    
    /**
     * Places one of four grave styles chosen uniformly: a two-high marker with wall blocks on both
     * sides of its upper block, a slab sunk into the ground layer, a single stair, or a brick
     * topped by a wall. mat only affects the first style.
     */
    private void buildGrave(World world, Location loc) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        
        Material mat = rand.nextBoolean() ? Material.STONE_BRICKS : Material.COBBLESTONE;
        
        int type = rand.nextInt(4);
        
        if (type == 0) {
            world.getBlockAt(x, y, z).setType(mat);
            world.getBlockAt(x, y + 1, z).setType(mat);
            world.getBlockAt(x + 1, y + 1, z).setType(Material.STONE_BRICK_WALL);
            world.getBlockAt(x - 1, y + 1, z).setType(Material.STONE_BRICK_WALL);
        } else if (type == 1) {
            world.getBlockAt(x, y - 1, z).setType(Material.COBBLESTONE_SLAB);
        } else if (type == 2) {
            world.getBlockAt(x, y, z).setType(Material.STONE_BRICK_STAIRS);
        } else {
            world.getBlockAt(x, y, z).setType(Material.STONE_BRICKS);
            world.getBlockAt(x, y + 1, z).setType(Material.STONE_BRICK_WALL);
        }
    }
    
    /**
     * Builds a 5 by 5 chamber from two below to two above loc, keeping each block with a 75%
     * chance. Edges become mossy bricks at every level, and interior blocks get slabs only on the
     * bottom and top layers, leaving the middle open.
     */
    private void buildCrypt(World world, Location loc) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                for (int h = -2; h < 3; h++) {
                     if (rand.nextDouble() > 0.25) { 
                         if (i == 0 || i == 4 || j == 0 || j == 4) {
                             world.getBlockAt(x + i, y + h, z + j).setType(Material.MOSSY_STONE_BRICKS);
                         } else if (h == -2 || h == 2) {
                             world.getBlockAt(x + i, y + h, z + j).setType(Material.MOSSY_STONE_BRICK_SLAB);
                         }
                     }
                }
            }
        }
        
        // The spawner and chest are placed after the random shell, so they appear regardless of
        // the rolls, side by side one level below loc.
        Block spawnerBlock = world.getBlockAt(x + 2, y - 1, z + 2);
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner cs) {
            cs.setSpawnedType(EntityType.SKELETON);
            cs.update();
        }
        
        Block chestBlock = world.getBlockAt(x + 1, y - 1, z + 2);
        chestBlock.setType(Material.CHEST);
        if (chestBlock.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
        }
    }
    
    /**
     * Samples a grid every 4 blocks starting at -radius. For radius 15 that gives offsets -15, -11
     * and so on up to 13: eight per axis and 64 samples.
     */
    private boolean isFlatEnough(Location loc, int radius, int maxHeightDiff) {
        World world = loc.getWorld();
        int y = loc.getBlockY();
        int checks = 0;
        int flatChecks = 0;
        
        for (int i = -radius; i <= radius; i+=4) {
            for (int j = -radius; j <= radius; j+=4) {
                checks++;
                int h = world.getHighestBlockYAt(loc.getBlockX() + i, loc.getBlockZ() + j);
                if (Math.abs(h - y) <= maxHeightDiff) {
                    flatChecks++;
                }
            }
        }
        // Needs more than 70%: 0.7 of 64 is 44.8, so at least 45 samples must lie within
        // maxHeightDiff of y.
        return (double)flatChecks / checks > 0.7;
    }
}
