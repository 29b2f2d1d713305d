/*
 * Builds a ruined pillager castle in the Overworld: a 20x20 stone-brick square with a hollow tower
 * at each corner, walls between the towers and a three-floor tower in the middle.
 * findValidSpawnLocation picks a surface point, and generate builds from that point as the
 * north-west corner. The builders run in a fixed order, so a later piece replaces an earlier one
 * where they overlap. Every chest is passed to the plugin's addChest with this structure's name,
 * and every spawner is set to pillagers.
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
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.EntityType;

public class PillagerCastle extends RuinedStructures999.Structure {
    /**
     * Unseeded, so sites and random block choices differ on every run.
     */
    private final Random rand = new Random();

    public PillagerCastle(String name, double spawnChance, Set<Biome> allowedBiomes, Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY, List<Map<String, Object>> customLootTable) {
        super(name, spawnChance, allowedBiomes, worldSpecificSpawnChances, minSpawnY, maxSpawnY, customLootTable);
    }

    /**
     * Returns a base whose Y is the highest block at the footprint centre, or null outside the
     * Overworld or after five rejected tries.
     */
    @Override
    public Location findValidSpawnLocation(Chunk chunk) {
        World world = chunk.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return null; // Only Overworld
        }
        for (int attempt = 0; attempt < 5; attempt++) {
            // The base corner lies inside this chunk, but the 20-block castle reaches up to 19
            // blocks past it into neighbouring chunks.
            int baseX = chunk.getX() * 16 + rand.nextInt(16);
            int baseZ = chunk.getZ() * 16 + rand.nextInt(16);
            // Height is read only at the footprint centre, and the whole castle is built at that
            // one height.
            int highestY = world.getHighestBlockYAt(baseX + 10, baseZ + 10);
            if (highestY < getMinSpawnY() || highestY > getMaxSpawnY() || highestY < 1) {
                continue;
            }
            Block block = world.getBlockAt(baseX + 10, highestY, baseZ + 10);
            // Matching on the material name covers every leaves type at once.
            if (block.getType().toString().contains("LEAVES")) {
                continue; // Skip trees
            }
            Location base = new Location(world, baseX, highestY, baseZ);
            // An empty biome set accepts any biome.
            if (!getAllowedBiomes().isEmpty()) {
                boolean biomeMismatch = false;
                if (!getAllowedBiomes().contains(block.getBiome())) {
                    biomeMismatch = true;
                }
                // After the centre, four points 10 blocks diagonally away are sampled, each only
                // while no mismatch is found; for a base at (100, 200) the samples are (110,210),
                // (120,220), (100,220), (120,200) and (100,200).
                int halfRadius = 10;
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 10 + halfRadius, highestY, baseZ + 10 + halfRadius).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 10 - halfRadius, highestY, baseZ + 10 + halfRadius).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 10 + halfRadius, highestY, baseZ + 10 - halfRadius).getBiome())) {
                    biomeMismatch = true;
                }
                if (!biomeMismatch && !getAllowedBiomes().contains(world.getBlockAt(baseX + 10 - halfRadius, highestY, baseZ + 10 - halfRadius).getBiome())) {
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

    /**
     * The towers sit at offsets 0 and 15, so each covers 0–4 or 15–19 and the walls fill 5–14.
     * Walls are built after the towers, so their battlement row at baseY+7 replaces tower blocks
     * at that height.
     */
    @Override
    public void generate(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        // Base structure (20x20)
        buildFoundationAndFloor(base);

        // Corner towers
        buildCornerTower(new Location(world, baseX, baseY, baseZ)); // Front-left
        buildCornerTower(new Location(world, baseX + 15, baseY, baseZ)); // Front-right
        buildCornerTower(new Location(world, baseX, baseY, baseZ + 15)); // Back-left
        buildCornerTower(new Location(world, baseX + 15, baseY, baseZ + 15)); // Back-right

        // Walls
        buildWalls(base);

        // Center tower
        buildCenterTower(new Location(world, baseX + 7, baseY, baseZ + 7));
    }

    /**
     * Lays a full stone-brick course one block below baseY, then diorite at baseY only where no
     * tower or wall stands.
     */
    private void buildFoundationAndFloor(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        for (int x = 0; x < 20; x++) {
            for (int z = 0; z < 20; z++) {
                // Foundation
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(Material.STONE_BRICKS);
                // Floor (skip outer edge and towers)
                if (!(x < 1 || x > 18 || z < 1 || z > 18)) { // Inside base
                    // Skips the four 5x5 corner squares: x=3, z=10 gets floor, while x=2, z=2 lies
                    // in the front-left tower.
                    if (!(x < 5 && z < 5) && !(x > 14 && z < 5) && !(x < 5 && z > 14) && !(x > 14 && z > 14)) { // Not in corner towers
                        // Offsets 7–11 are the centre tower, which gets its own carpet floor.
                        if (!(x >= 7 && x <= 11 && z >= 7 && z <= 11)) { // Not in center tower
                            Material floorMat = rand.nextDouble() < 0.5 ? Material.DIORITE : Material.POLISHED_DIORITE;
                            world.getBlockAt(baseX + x, baseY, baseZ + z).setType(floorMat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a hollow 5x5 tower 10 high from loc; only the 16 perimeter columns are filled.
     */
    private void buildCornerTower(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Tower base (5x5)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 10; k++) { // 10 blocks high
                    if (i == 0 || i == 4 || j == 0 || j == 4) { // Walls
                        // 80% plain stone bricks; the other 20% splits evenly, so cracked and
                        // mossy each come out near 10%.
                        Material wallMat = rand.nextDouble() < 0.8 ? Material.STONE_BRICKS : (rand.nextDouble() < 0.5 ? Material.CRACKED_STONE_BRICKS : Material.MOSSY_STONE_BRICKS);
                        world.getBlockAt(x + i, y + k, z + j).setType(wallMat);
                    }
                }
            }
        }

        // Battlements
        for (int i = 0; i < 5; i++) {
            // Posts at offsets 0, 2 and 4 on each edge leave gaps at 1 and 3.
            if (i % 2 == 0) {
                world.getBlockAt(x + i, y + 10, z).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(x + i, y + 10, z + 4).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(x, y + 10, z + i).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(x + 4, y + 10, z + i).setType(Material.STONE_BRICK_WALL);
            }
        }

        // Spawner (Pillager)
        Block spawnerBlock = world.getBlockAt(x + 2, y, z + 2);
        spawnerBlock.setType(Material.SPAWNER);
        if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(EntityType.PILLAGER);
            spawner.update();
        }

        // Door (south-facing)
        Block doorBlock = world.getBlockAt(x + 2, y, z + 4);
        // Both halves are placed without physics, which would drop a half standing alone
        doorBlock.setType(Material.DARK_OAK_DOOR, false);
        Door doorData = (Door) doorBlock.getBlockData();
        doorData.setFacing(BlockFace.SOUTH);
        doorData.setHalf(Bisected.Half.BOTTOM);
        doorBlock.setBlockData(doorData, false);
        Block doorTopBlock = world.getBlockAt(x + 2, y + 1, z + 4);
        doorTopBlock.setType(Material.DARK_OAK_DOOR, false);
        Door doorTopData = (Door) doorTopBlock.getBlockData();
        doorTopData.setFacing(BlockFace.SOUTH);
        doorTopData.setHalf(Bisected.Half.TOP);
        doorTopBlock.setBlockData(doorTopData, false);

        // Ladder
        for (int i = 0; i < 10; i++) {
            // The ladder runs up the inner north-west corner to y+9, just under the battlement
            // row.
            world.getBlockAt(x + 1, y + i, z + 1).setType(Material.LADDER);
        }

        // Chest
        Block chestBlock = world.getBlockAt(x + 3, y + 10, z + 3);
        chestBlock.setType(Material.CHEST);
        if (chestBlock.getState() instanceof Chest) {
            RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
        }
    }

    /**
     * The wall sides run only over offsets 5–14, the gap between towers, seven blocks high; the
     * far sides use offset 19, the towers' outer face.
     */
    private void buildWalls(Location base) {
        World world = base.getWorld();
        int baseX = base.getBlockX();
        int baseY = base.getBlockY();
        int baseZ = base.getBlockZ();

        // 20x20 walls, 7 blocks high
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 7; j++) {
                // Only between the corner towers (5-14)
                if (i >= 5 && i <= 14) {
                    world.getBlockAt(baseX + i, baseY + j, baseZ).setType(Material.STONE_BRICKS); // North
                    world.getBlockAt(baseX + i, baseY + j, baseZ + 19).setType(Material.STONE_BRICKS); // South
                    world.getBlockAt(baseX, baseY + j, baseZ + i).setType(Material.STONE_BRICKS); // West
                    world.getBlockAt(baseX + 19, baseY + j, baseZ + i).setType(Material.STONE_BRICKS); // East
                }
            }
            // Battlements
            if (i % 2 == 0) {
                world.getBlockAt(baseX + i, baseY + 7, baseZ).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(baseX + i, baseY + 7, baseZ + 19).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(baseX, baseY + 7, baseZ + i).setType(Material.STONE_BRICK_WALL);
                world.getBlockAt(baseX + 19, baseY + 7, baseZ + i).setType(Material.STONE_BRICK_WALL);
            }
        }
    }

    /**
     * Builds a 5x5 shell 12 high at offsets 7–11, with chests at ground level, an enchanting floor
     * at y+4, spawners at y+8 and a 7x7 roof at y+12.
     */
    private void buildCenterTower(Location loc) {
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Tower base (5x5, 12 blocks high)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 12; k++) {
                    if (i == 0 || i == 4 || j == 0 || j == 4) { // Walls
                        Material wallMat = rand.nextDouble() < 0.9 ? Material.STONE_BRICKS : Material.CRACKED_STONE_BRICKS;
                        world.getBlockAt(x + i, y + k, z + j).setType(wallMat);
                    }
                }
            }
        }

        // Floor (carpet), inside the walls
        for (int i = 1; i < 4; i++) {
            for (int j = 1; j < 4; j++) {
                world.getBlockAt(x + i, y, z + j).setType(Material.RED_CARPET);
            }
        }

        // Library chests, in the three rows inside the walls
        for (int i = 0; i < 6; i++) {
            // i%2 picks column 1 or 3 and i/2 picks row 1, 2 or 3, so i=3 lands at (x+3, z+2);
            // column 2 stays free.
            Block chestBlock = world.getBlockAt(x + 1 + (i % 2) * 2, y + 1, z + 1 + (i / 2));
            chestBlock.setType(Material.CHEST);
            if (chestBlock.getState() instanceof Chest) {
                RuinedStructures999.plugin.addChest(chestBlock.getLocation(), getName());
            }
        }

        // Entrances (first floor)
        world.getBlockAt(x + 2, y, z).setType(Material.AIR);
        world.getBlockAt(x + 2, y + 1, z).setType(Material.AIR);
        world.getBlockAt(x, y, z + 2).setType(Material.AIR);
        world.getBlockAt(x, y + 1, z + 2).setType(Material.AIR);

        // Second floor (Enchanting room)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // The full 5x5 plank layer also fills the wall ring at this height.
                world.getBlockAt(x + i, y + 4, z + j).setType(Material.DARK_OAK_PLANKS);
            }
        }
        world.getBlockAt(x + 2, y + 5, z + 2).setType(Material.ENCHANTING_TABLE);
        for (int i = 0; i < 6; i++) {
            // Bookshelves reuse the chest pattern one floor up, around the central table.
            world.getBlockAt(x + 1 + (i % 2) * 2, y + 5, z + 1 + (i / 2)).setType(Material.BOOKSHELF);
        }

        // Third floor (Boss room)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                world.getBlockAt(x + i, y + 8, z + j).setType(Material.DARK_OAK_PLANKS);
            }
        }
        for (int i = 0; i < 4; i++) {
            // (i/2)*2 gives row 1 or 3, so the four spawners take the inner corners (1,1), (3,1),
            // (1,3) and (3,3).
            Block spawnerBlock = world.getBlockAt(x + 1 + (i % 2) * 2, y + 9, z + 1 + (i / 2) * 2);
            spawnerBlock.setType(Material.SPAWNER);
            if (spawnerBlock.getState() instanceof CreatureSpawner spawner) {
                spawner.setSpawnedType(EntityType.PILLAGER);
                spawner.update();
            }
        }

        // Stairs
        for (int i = 0; i < 4; i++) {
            // This flight runs inside the east wall column from y+1 to y+4, so its top step
            // replaces a second-floor plank.
            Block stairsBlock = world.getBlockAt(x + 4, y + 1 + i, z + 2);
            stairsBlock.setType(Material.STONE_BRICK_STAIRS);
            Stairs stairsData = (Stairs) stairsBlock.getBlockData();
            stairsData.setFacing(BlockFace.WEST);
            stairsBlock.setBlockData(stairsData);
        }
        for (int i = 0; i < 4; i++) {
            // The second flight uses the west wall column from y+5 to y+8, above the west
            // entrance.
            Block stairsBlock = world.getBlockAt(x, y + 5 + i, z + 2);
            stairsBlock.setType(Material.STONE_BRICK_STAIRS);
            Stairs stairsData = (Stairs) stairsBlock.getBlockData();
            stairsData.setFacing(BlockFace.EAST);
            stairsBlock.setBlockData(stairsData);
        }

        // Roof (7x7)
        for (int i = -1; i < 6; i++) {
            for (int j = -1; j < 6; j++) {
                if (i == -1 || i == 5 || j == -1 || j == 5) {
                    world.getBlockAt(x + i, y + 12, z + j).setType(Material.STONE_BRICK_STAIRS);
                } else {
                    world.getBlockAt(x + i, y + 12, z + j).setType(Material.STONE_BRICKS);
                }
            }
        }
    }
}
