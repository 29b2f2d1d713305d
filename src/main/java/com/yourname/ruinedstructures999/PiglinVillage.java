/*
 * Builds a Nether piglin village. findValidSpawnLocation scans a chunk's centre column downward
 * for an open air pocket that has a floor, and returns the chunk's corner at that height. generate
 * then builds a random number of houses starting from that point. Each new house is placed by a
 * random offset from the last accepted one and is rejected if it comes too close to, or overlaps,
 * any earlier house. Every house is then joined to its nearest neighbour by an L-shaped path, and
 * the shared rand field drives all layout and material choices.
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
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Piglin;

public class PiglinVillage extends RuinedStructures999.Structure {
    private static final int MIN_HOUSES = 3;
    private static final int MAX_HOUSES = 10;
    private static final int HOUSE_SIZE = 5;
    private static final int HOUSE_HEIGHT = 4;
    private static final int BIG_HOUSE_SIZE = 10;
    private static final int BIG_HOUSE_HEIGHT = 6;
    /**
     * Compared squared (64) with distanceSquared between house corners: an offset of (5,5) gives
     * 50 and is rejected, while (7,4) gives 65 and passes.
     */
    private static final int MIN_DISTANCE_BETWEEN_HOUSES = 8;
    /**
     * Shared by all generation on this instance; HouseInfo picks entrance sides with its own
     * Random instead.
     */
    private final Random rand = new Random();

    public PiglinVillage(String name, double spawnChance, Set<Biome> allowedBiomes,
                        Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY,
                        List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    /**
     * base is the house's minimum-x, minimum-z corner. The floor lies at base.y - 1, the walls
     * fill base.y up to base.y + height - 1, and the roof sits at base.y + height.
     */
    private void buildGenericHouse(World world, Location base, int size, int height, boolean hasChest) {
        int x0 = base.getBlockX(), y0 = base.getBlockY(), z0 = base.getBlockZ();
        // Clears the footprint from floor level up to roof level first, so terrain never remains
        // inside. The false argument turns physics off, so no neighbour block updates fire while
        // building.
        for (int x = 0; x < size; x++)
            for (int y = -1; y <= height; y++)
                for (int z = 0; z < size; z++)
                    world.getBlockAt(x0 + x, y0 + y, z0 + z).setType(Material.AIR, false);
        // Each floor block is chosen independently: 70 percent blackstone, 30 percent soul sand.
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                world.getBlockAt(x0 + x, y0 - 1, z0 + z).setType(rand.nextDouble() < 0.7 ? Material.BLACKSTONE : Material.SOUL_SAND, false);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < size; x++)
                for (int z = 0; z < size; z++) {
                    // Only perimeter columns become wall. For size 5 that is 16 of 25 columns per
                    // layer, leaving a 3x3 interior.
                    if (x == 0 || x == size - 1 || z == 0 || z == size - 1) {
                        double r = rand.nextDouble();
                        // r below 0.5 gives nether bricks, 0.5 to 0.8 gives blackstone, and the
                        // remaining 20 percent gives cracked nether bricks.
                        Material mat = r < 0.5 ? Material.NETHER_BRICKS : (r < 0.8 ? Material.BLACKSTONE : Material.CRACKED_NETHER_BRICKS);
                        world.getBlockAt(x0 + x, y0 + y, z0 + z).setType(mat, false);
                    }
                }
        // The roof overhangs by one block on every side, so a size 5 house gets a 7x7 roof and a
        // size 10 house a 12x12 roof.
        for (int x = -1; x <= size; x++)
            for (int z = -1; z <= size; z++)
                world.getBlockAt(x0 + x, y0 + height, z0 + z).setType(Material.NETHER_BRICKS, false);

        // Spawn 1-3 piglins
        Piglin piglin = (Piglin) world.spawnEntity(new Location(world, x0 + size/2, y0, z0 + size/2), EntityType.PIGLIN);
        // Keeps the piglin from turning into a zombified piglin outside the Nether. With integer
        // division it stands at offset 2 in a size 5 house and at offset 5 in a size 10 house.
        piglin.setImmuneToZombification(true);
        // Larger houses get two extra piglins
        if (size > HOUSE_SIZE) {
            // For size 10 the offsets are 3 and 6, both inside the interior that runs from 1 to 8.
            Piglin piglin2 = (Piglin) world.spawnEntity(new Location(world, x0 + size/3, y0, z0 + size/3), EntityType.PIGLIN);
            piglin2.setImmuneToZombification(true);
            Piglin piglin3 = (Piglin) world.spawnEntity(new Location(world, x0 + 2*size/3, y0, z0 + 2*size/3), EntityType.PIGLIN);
            piglin3.setImmuneToZombification(true);
        }

        // Spawn a piglin brute in the middle of the house
        if (hasChest) {
            // Stands on the same centre block as the first piglin.
            world.spawnEntity(new Location(world, x0 + size/2, y0, z0 + size/2), EntityType.PIGLIN_BRUTE);
        }

        // Place a loot chest in the big house
        if (hasChest) {
            // Placed one block in from two walls at floor-top level, after all mobs have spawned.
            Block chestBlock = world.getBlockAt(x0 + 1, y0, z0 + 1);
            chestBlock.setType(Material.CHEST, false);
            // Registers the chest with the plugin under this structure's name only when the block
            // state really is a chest.
            if (chestBlock.getState() instanceof Chest) {
                RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
            }
        }
    }

    private void buildHouse(World world, Location base) {
        buildGenericHouse(world, base, HOUSE_SIZE, HOUSE_HEIGHT, false);
    }

    private void buildBigHouse(World world, Location base) {
        buildGenericHouse(world, base, BIG_HOUSE_SIZE, BIG_HOUSE_HEIGHT, true);
    }

    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        // Any other environment yields null, so generate is never reached for this chunk through
        // this path.
        if (world.getEnvironment() != World.Environment.NETHER) return null; // Piglin villages only spawn in the Nether

        // Scans downward from min(120, maxY) to just above max(10, minY), so the highest
        // qualifying pocket wins. For example, with maxY 200 and minY 0, y runs from 120 down to
        // 11.
        for (int y = Math.min(120, getMaxSpawnY()); y > Math.max(10, getMinSpawnY()); y--) {
            // The same centre column is tested at every height; only y changes.
            int x = chunk.getX() * 16 + 8;
            int z = chunk.getZ() * 16 + 8;

            Block block = world.getBlockAt(x, y, z);
            Block blockAbove = world.getBlockAt(x, y + 1, z);
            Block blockBelow = world.getBlockAt(x, y - 1, z);

            // Check for air in a larger area (11x11)
            if (block.getType() == Material.AIR && blockAbove.getType() == Material.AIR && !blockBelow.isPassable()) {
                // Needs more than 25 air blocks among the 121 in the 11x11 square at the
                // candidate's level.
                int airCount = 0;
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        if (world.getBlockAt(x + dx, y, z + dz).getType() == Material.AIR) airCount++;
                    }
                }
                if (airCount > 25) {
                    Biome biome = block.getBiome();
                    // An empty allowed-biome set means any biome qualifies, and the sampling below
                    // is skipped.
                    if (getAllowedBiomes().isEmpty() || getAllowedBiomes().contains(biome)) {
                        // Check biomes around the spot if specific biomes are required
                        if (!getAllowedBiomes().isEmpty()) {
                            // All five samples must be allowed. The first failure short-circuits
                            // the rest, and continue moves on to the next lower y.
                            boolean biomeMatch = true;
                            // Check the centre and four diagonal points 15 blocks away
                            if (!getAllowedBiomes().contains(world.getBiome(x, y, z))) biomeMatch = false;
                            if (biomeMatch && !getAllowedBiomes().contains(world.getBiome(x+15, y, z+15))) biomeMatch = false;
                            if (biomeMatch && !getAllowedBiomes().contains(world.getBiome(x-15, y, z+15))) biomeMatch = false;
                            if (biomeMatch && !getAllowedBiomes().contains(world.getBiome(x+15, y, z-15))) biomeMatch = false;
                            if (biomeMatch && !getAllowedBiomes().contains(world.getBiome(x-15, y, z-15))) biomeMatch = false;
                            if (!biomeMatch) continue;
                        }
                        // Openness check: at least 5 passable neighbours around the air block
                        int flatCount = 0;
                        if (world.getBlockAt(x + 1, y, z).isPassable()) flatCount++;
                        if (world.getBlockAt(x - 1, y, z).isPassable()) flatCount++;
                        if (world.getBlockAt(x, y, z + 1).isPassable()) flatCount++;
                        if (world.getBlockAt(x, y, z - 1).isPassable()) flatCount++;
                        if (world.getBlockAt(x, y + 1, z).isPassable()) flatCount++;
                        if (world.getBlockAt(x, y - 1, z).isPassable()) flatCount++;
                        // The block below was already required to be non-passable, so the count
                        // reaches 5 only when all four sides and the block above are passable.
                        if (flatCount >= 5) {
                            // Returns the chunk's minimum corner, not the tested column. Chunk
                            // (2,-1) tests column (40,-8) but returns (32, y, -16), which generate
                            // uses as the first house's corner.
                            return new Location(world, chunk.getX() * 16, y, chunk.getZ() * 16);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int startX = base.getBlockX();
        int startY = base.getBlockY();
        int startZ = base.getBlockZ();

        // nextInt(8) yields 0 to 7, so the target is 3 to 10 houses.
        int houseCount = MIN_HOUSES + rand.nextInt(MAX_HOUSES - MIN_HOUSES + 1);
        List<HouseInfo> houseInfos = new ArrayList<>();

        // First house
        boolean firstIsBig = rand.nextDouble() < 0.25;
        int firstHouseSize = firstIsBig ? BIG_HOUSE_SIZE : HOUSE_SIZE;
        // The first house skips the spacing check because nothing exists yet to compare against.
        Location firstHouseLoc = new Location(world, startX, startY, startZ);
        houseInfos.add(new HouseInfo(firstHouseLoc, firstHouseSize, firstIsBig));
        buildGenericHouse(world, firstHouseLoc, firstHouseSize, firstIsBig ? BIG_HOUSE_HEIGHT : HOUSE_HEIGHT, firstIsBig);

        // Place other houses near the previous one, skipping spots too close to existing houses
        int attempts = 0;
        // The 200-attempt cap can end the village short of houseCount when nearby spots keep
        // failing.
        while (houseInfos.size() < houseCount && attempts < 200) {
            attempts++;
            // Rejected attempts leave the last house unchanged, so retries keep sampling the same
            // 16x16 neighbourhood around it.
            HouseInfo lastHouse = houseInfos.get(houseInfos.size() - 1);
            // Try to place near the last house
            int offsetX = rand.nextInt(16) - 8; // -8 to 7
            int offsetZ = rand.nextInt(16) - 8;
            int x = lastHouse.location.getBlockX() + offsetX;
            int z = lastHouse.location.getBlockZ() + offsetZ;
            // Every house uses the start height, whatever the terrain under its own footprint.
            int y = startY; // Same Y for all houses

            boolean isBig = rand.nextDouble() < 0.25;
            int houseSize = isBig ? BIG_HOUSE_SIZE : HOUSE_SIZE;
            Location houseLoc = new Location(world, x, y, z);

            // Check distance to all existing houses (squared distance), and that their footprints do not overlap
            boolean tooClose = false;
            for (HouseInfo existingHouse : houseInfos) {
                int dx = x - existingHouse.location.getBlockX();
                int dz = z - existingHouse.location.getBlockZ();
                // Checks footprint overlap from both houses' sizes. A big house at x 0 and a new
                // small house at x 8, with dz 0, gives 8 < 10 and -8 < 5, so it counts as
                // overlapping.
                boolean overlaps = dx < existingHouse.size && -dx < houseSize && dz < existingHouse.size && -dz < houseSize;
                if (houseLoc.distanceSquared(existingHouse.location) < MIN_DISTANCE_BETWEEN_HOUSES * MIN_DISTANCE_BETWEEN_HOUSES || overlaps) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                houseInfos.add(new HouseInfo(houseLoc, houseSize, isBig));
                buildGenericHouse(world, houseLoc, houseSize, isBig ? BIG_HOUSE_HEIGHT : HOUSE_HEIGHT, isBig);
            }
        }

        // Pathways: connect each house to its nearest neighbour
        if (houseInfos.size() > 1) {
            // Uses squared distances, and ties go to the earlier index because the comparison is
            // strict. Mutual nearest pairs are connected twice, each time with its own L shape.
            for (int i = 0; i < houseInfos.size(); i++) {
                HouseInfo current = houseInfos.get(i);
                HouseInfo closest = null;
                double minDistance = Double.MAX_VALUE;
                
                // Find the closest house
                for (int j = 0; j < houseInfos.size(); j++) {
                    if (i != j) {
                        HouseInfo other = houseInfos.get(j);
                        double distance = current.location.distanceSquared(other.location);
                        if (distance < minDistance) {
                            minDistance = distance;
                            closest = other;
                        }
                    }
                }
                
                if (closest != null) {
                    connectHousesWithPath(world, current, closest, houseInfos);
                }
            }
        }
    }

    /**
     * Records a house's corner, size and entrance so that placement and path drawing can work
     * after the house is built.
     */
    private static class HouseInfo {
        Location location;
        int size;
        boolean isBig;
        Location entrance;
        
        public HouseInfo(Location location, int size, boolean isBig) {
            this.location = location;
            this.size = size;
            this.isBig = isBig;
            
            // Determine entrance position (center of one wall)
            int side = new Random().nextInt(4); // 0: north, 1: south, 2: east, 3: west
            int entranceX = location.getBlockX();
            int entranceZ = location.getBlockZ();
            
            // For a size 5 house at (0,y,0), case 1 gives (2,y,4) on the max-z wall and case 2
            // gives (4,y,2) on the max-x wall.
            switch (side) {
                case 0: // North
                    entranceX += size / 2;
                    break;
                case 1: // South
                    entranceX += size / 2;
                    entranceZ += size - 1;
                    break;
                case 2: // East
                    entranceX += size - 1;
                    entranceZ += size / 2;
                    break;
                case 3: // West
                    entranceZ += size / 2;
                    break;
            }
            
            // The entrance keeps the house's base y, the floor-top level where walls begin.
            this.entrance = new Location(location.getWorld(), entranceX, location.getBlockY(), entranceZ);
        }
    }
    
    private void connectHousesWithPath(World world, HouseInfo house1, HouseInfo house2, List<HouseInfo> houses) {
        // Create an L-shaped path between the two entrances
        Location start = house1.entrance;
        Location end = house2.entrance;
        
        int x1 = start.getBlockX(), z1 = start.getBlockZ();
        int x2 = end.getBlockX(), z2 = end.getBlockZ();
        // Lies in the floor layer, so a path crossing a house replaces that house's floor blocks.
        int y = start.getBlockY() - 1; // Path at ground level
        
        // Leg along X at the start's Z, three blocks wide
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block pathBlock = world.getBlockAt(x, y, z1 + dz);
                // Bedrock and barrier blocks are left in place, leaving a gap in the path.
                if (pathBlock.getType() != Material.BEDROCK && pathBlock.getType() != Material.BARRIER) {
                    pathBlock.setType(Material.POLISHED_BLACKSTONE_BRICKS, false);
                    
                    // Clear space above the path
                    clearAbovePath(world, x, y, z1 + dz, house1, house2, houses);
                }
            }
        }
        
        // Leg along Z at the end's X, three blocks wide
        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
            for (int dx = -1; dx <= 1; dx++) {
                Block pathBlock = world.getBlockAt(x2 + dx, y, z);
                if (pathBlock.getType() != Material.BEDROCK && pathBlock.getType() != Material.BARRIER) {
                    pathBlock.setType(Material.POLISHED_BLACKSTONE_BRICKS, false);
                    
                    // Clear space above the path
                    clearAbovePath(world, x2 + dx, y, z, house1, house2, houses);
                }
            }
        }
    }

    // Houses stand where a path passes, but at the two entrances it joins, which it opens
    private void clearAbovePath(World world, int x, int y, int z, HouseInfo house1, HouseInfo house2, List<HouseInfo> houses) {
        // The entrance match compares only x and z. In a three-wide path, only the centre column
        // that lands on an entrance opens it.
        boolean entrance = (x == house1.entrance.getBlockX() && z == house1.entrance.getBlockZ())
                || (x == house2.entrance.getBlockX() && z == house2.entrance.getBlockZ());
        if (!entrance) {
            for (HouseInfo house : houses) {
                int dx = x - house.location.getBlockX();
                int dz = z - house.location.getBlockZ();
                // Any block inside any house footprint, walls included, keeps its contents, so
                // paths pass under houses without opening their walls or interiors.
                if (dx >= 0 && dx < house.size && dz >= 0 && dz < house.size) return;
            }
        }
        // Clears two blocks of headroom at base.y and base.y + 1; at an entrance this cuts a
        // one-wide, two-high doorway in the wall.
        world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
        world.getBlockAt(x, y + 2, z).setType(Material.AIR, false);
    }
}
