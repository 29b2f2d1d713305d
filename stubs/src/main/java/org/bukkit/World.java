// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
// The terrain is the stand-in server's own: a pure function of x, y, z (see README).
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Piglin;

public class World {
    public enum Environment { NORMAL, NETHER }

    private static final int MIN_Y = -64;
    private static final int TERRAIN_TOP = 127; // no terrain block lies above this y

    private final String name;
    private final Environment environment;
    private final Map<Long, Material> setBlocks = new HashMap<>(); // blocks set by code, kept over the terrain
    private final Map<Long, Integer> columnTops = new HashMap<>(); // highest set y of each column
    private final Map<Long, Object> tiles = new HashMap<>(); // block data, inventory or spawned type of a set block
    private final Set<Long> populatedChunks = new HashSet<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public int getSeaLevel() { return 63; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Biome getBiome(int x, int y, int z) {
        if (environment == Environment.NETHER) return Biome.NETHER_WASTES;
        // Stripes 8 chunks (128 blocks) wide along x
        switch (Math.floorMod(Math.floorDiv(x, 128), 3)) {
            case 0: return Biome.PLAINS;
            case 1: return Biome.DESERT;
            default: return Biome.OCEAN;
        }
    }

    /** The y of the highest block that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        int y = Math.max(TERRAIN_TOP, columnTops.getOrDefault(column(x, z), MIN_Y));
        while (y > MIN_Y && getType(x, y, z).isAir()) y--;
        return y;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return type == EntityType.PIGLIN ? new Piglin(location) : new Entity(location);
    }

    public Material getType(int x, int y, int z) {
        Material set = setBlocks.get(key(x, y, z));
        return set != null ? set : terrain(x, y, z);
    }

    public void setType(int x, int y, int z, Material type) {
        long key = key(x, y, z);
        if (setBlocks.put(key, type) != type) tiles.remove(key); // a new block drops the old one's contents
        columnTops.merge(column(x, z), y, Math::max);
    }

    public Object getTile(int x, int y, int z) {
        return tiles.get(key(x, y, z));
    }

    public void setTile(int x, int y, int z, Object tile) {
        tiles.put(key(x, y, z), tile);
    }

    /** Marks a chunk populated; true when it was not before. */
    public boolean populate(int chunkX, int chunkZ) {
        return populatedChunks.add(column(chunkX, chunkZ));
    }

    private Material terrain(int x, int y, int z) {
        if (environment == Environment.NETHER) {
            return y == 0 || y == 127 ? Material.BEDROCK : y > 0 && y <= 40 ? Material.NETHERRACK : Material.AIR;
        }
        if (y == MIN_Y) return Material.BEDROCK;
        if (y < MIN_Y || (y >= 20 && y <= 25)) return Material.AIR; // cave layer
        switch (getBiome(x, y, z)) {
            case DESERT: return y > 70 ? Material.AIR : y >= 66 ? Material.SAND : Material.STONE;
            case OCEAN: return y > 62 ? Material.AIR : y > 40 ? Material.WATER : y == 40 ? Material.SAND : Material.STONE;
            default: return y > 70 ? Material.AIR : y == 70 ? Material.GRASS_BLOCK : y >= 67 ? Material.DIRT : Material.STONE;
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) x << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Keeps the set block types and populated chunks in the server folder, as a real world does. */
    void save(File folder) throws IOException {
        File dir = new File(folder, name);
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(new File(dir, "level.txt").toPath()))) {
            for (long chunk : populatedChunks) out.println("chunk " + chunk);
            for (Map.Entry<Long, Material> e : setBlocks.entrySet()) {
                long k = e.getKey();
                out.println("block " + (int) (k >> 38) + " " + (int) (k << 52 >> 52) + " " + (int) (k << 26 >> 38) + " " + e.getValue());
            }
        }
    }

    void load(File folder) throws IOException {
        File file = new File(new File(folder, name), "level.txt");
        if (!file.exists()) return;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] p = line.split(" ");
            if (p[0].equals("chunk")) populatedChunks.add(Long.parseLong(p[1]));
            else setType(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Material.valueOf(p[4]));
        }
    }
}
