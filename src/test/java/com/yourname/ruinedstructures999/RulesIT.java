/*
 * Integration tests for the rules behind the jobs. They cover world toggles and world-specific
 * chance, keeping natural spawns apart, loot tables from config, and which containers get filled.
 * They also check the shape of several built structures and every command's reply to misuse.
 * Several tests read the saved YAML after stop, then inspect blocks through the static Bukkit
 * entry point. Because each Server constructor points Bukkit at itself, those worlds belong to the
 * server created last.
 */
package com.yourname.ruinedstructures999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The rules the jobs rest on: spawning, overlap, loot and the commands' error replies. */
class RulesIT {
    /**
     * A new empty directory per test; naturalSpawns makes subfolders of it when one test needs two
     * independent servers.
     */
    @TempDir
    Path folder;

    /**
     * ruined_house reaches 1.0 in the overworld only through its world-specific map, since its
     * per-chunk chance stays 0. bandit_camp has 1.0 but is disabled in world, and
     * collapsed_mineshaft has 1.0 but is enabled only in world_nether.
     */
    @Test
    void spawningFollowsTheWorldTogglesAndWorldSpecificChance() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder,
                "structures.ruined_house.world-specific-spawn-chance", Map.of("world", 1.0),
                "structures.bandit_camp.spawn-chance-per-chunk", 1.0,
                "structures.bandit_camp.disabled-worlds", List.of("world"),
                "structures.collapsed_mineshaft.spawn-chance-per-chunk", 1.0,
                "structures.collapsed_mineshaft.enabled-worlds", List.of("world_nether")));
        String overworld = server.run("join steve", "sudo steve rs999 locate ruined_house", "sudo steve rs999 locate bandit_camp",
                "sudo steve rs999 locate collapsed_mineshaft");
        assertTrue(overworld.contains("Nearest ruined_house found"), overworld);
        assertTrue(overworld.contains("No bandit_camp found") && overworld.contains("No collapsed_mineshaft found"), overworld);
        // The nether was populated at start like the overworld, so the mineshaft is already
        // tracked near its origin when steve arrives.
        String nether = server.run("tp steve 8 41 8 world_nether", "sudo steve rs999 locate collapsed_mineshaft");
        assertTrue(nether.contains("Nearest collapsed_mineshaft found"), nether);
    }

    /**
     * Starts and at once stops a server on which only the given structure can spawn, so every
     * tracked entry comes from the chunks populated at start. It then reads each saved key, in the
     * form world;x;y;z, back into x, y and z.
     */
    private List<int[]> naturalSpawns(Path server, String structure, boolean overlapPrevention) throws IOException {
        new TestServer(TestServer.config(server, "structures." + structure + ".spawn-chance-per-chunk", 1.0,
                "structure-overlap-prevention.enabled", overlapPrevention)).run("stop");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(TestServer.dataFolder(server).resolve("generated_structures.yml").toFile());
        List<int[]> spawns = new ArrayList<>();
        for (String key : saved.getKeys(false)) {
            String[] parts = key.split(";");
            // Every other chance is 0, so any other structure name here means spawning ignored the
            // config.
            assertEquals(structure, saved.getString(key));
            spawns.add(new int[] {Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])});
        }
        return spawns;
    }

    @Test
    void overlapPreventionKeepsNaturalSpawnsApart() throws IOException {
        // Separate folders keep the two runs from sharing saved tracking.
        List<int[]> apart = naturalSpawns(folder.resolve("on"), "ruined_house", true);
        for (int[] a : apart) {
            for (int[] b : apart) {
                // a == b compares array references and only skips pairing an entry with itself.
                // Any two different houses must be at least 40 blocks apart in three dimensions.
                assertTrue(a == b || Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2)) >= 40.0, "two ruined houses within 40 blocks");
            }
        }
        // Start populates chunks -12 to 12 on each axis, 25 per side. Without overlap prevention,
        // each of the 625 chunks gets one house.
        assertEquals(25 * 25, naturalSpawns(folder.resolve("off"), "ruined_house", false).size()); // one in each spawn-area chunk
    }

    @Test
    void lootTableFromConfigGivesItsItemsEnchantmentsAndBooks() throws IOException {
        // The entries test a lowercase item name, a chance other than 1, a sword with a sharpness
        // level, and a book with MENDING but no level. The regex below expects the book to show
        // MENDING=1.
        TestServer server = new TestServer(TestServer.config(folder, "structures.bandit_camp.loot-table", List.of(
                Map.of("item", "bread", "min-amount", 2, "max-amount", 4, "chance", 5),
                Map.of("item", "IRON_SWORD", "enchantments", List.of(Map.of("type", "sharpness", "level", 2))),
                Map.of("item", "ENCHANTED_BOOK", "enchantments", List.of(Map.of("type", "MENDING"))))));
        String out = server.run("join steve", "tp steve 40 71 40", "sudo steve spawnstructure bandit_camp", "open steve 42 71 42");
        List<String> slots = JobsIT.slots(out);
        assertTrue(slots.size() >= 3 && slots.size() <= 5, out);
        for (String line : out.split("\n")) {
            if (line.contains("slot ")) {
                // Enchantments print as a map after the amount, so "{SHARPNESS=2}" proves the
                // level from config was applied.
                assertTrue(line.matches("  slot \\d+: (BREAD x[234]|IRON_SWORD x1 \\{SHARPNESS=2}|ENCHANTED_BOOK x1 \\{MENDING=1})"), line);
            }
        }

        // A book keeps each of its enchantments and its amount
        server = new TestServer(TestServer.config(folder, "structures.collapsed_mineshaft.loot-table", List.of(Map.of("item", "ENCHANTED_BOOK",
                "min-amount", 2, "enchantments", List.of(Map.of("type", "MENDING"), Map.of("type", "UNBREAKING", "level", 3))))));
        // The mineshaft is built 200 blocks east of the camp, and 241 71 41 is one of its barrels.
        out = server.run("join steve", "tp steve 240 71 40", "sudo steve spawnstructure collapsed_mineshaft", "open steve 241 71 41");
        assertTrue(out.contains("BARREL at 241 71 41 holds:"), out);
        for (String line : out.split("\n")) {
            // Each slot must hold a book of 2 carrying both stored enchantments, so neither the
            // amount nor the second enchantment is lost.
            if (line.contains("slot ")) assertTrue(line.matches("  slot \\d+: ENCHANTED_BOOK x2 \\{MENDING=1, UNBREAKING=3}"), line);
        }
    }

    @Test
    void lootSkipsFullUntrackedAndLootedContainers() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        server.run("join steve", "tp steve 40 71 40", "sudo steve spawnstructure bandit_camp");
        World world = Bukkit.getWorld("world");
        ((Barrel) world.getBlockAt(42, 71, 42).getState()).getInventory().setItem(0, new ItemStack(Material.DIRT));
        // A chest placed by hand is not tracked by the plug-in, so opening it must leave it empty.
        world.getBlockAt(0, 90, 0).setType(Material.CHEST);
        String out = server.run("open steve 42 71 42", "open steve 0 90 0");
        assertTrue(out.contains("BARREL at 42 71 42 holds:\n  slot 0: DIRT x1\nCHEST at 0 90 0 is empty"), out);

        assertFalse(JobsIT.slots(server.run("open steve 50 71 46")).isEmpty());
        ((Barrel) world.getBlockAt(50, 71, 46).getState()).getInventory().clear(); // the player takes everything
        // After the first open fills the barrel and it is cleared, a second open must not refill
        // it: the barrel counts as looted.
        assertTrue(server.run("open steve 50 71 46").contains("BARREL at 50 71 46 is empty"));
    }

    @Test
    void commandsAnswerMisuse() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        String out = server.run("join steve", "sudo steve spawnstructure", "sudo steve rs999", "sudo steve rs999 info",
                "sudo steve rs999 despawn");
        assertTrue(out.contains("Usage: /spawnstructure <structure_name>\n"), out);
        assertTrue(out.contains("Usage: /rs999 <reload|list|info <structure_name>|locate <structure_name>|despawn <radius>>"), out);
        assertTrue(out.contains("Usage: /rs999 info <structure_name>") && out.contains("Usage: /rs999 despawn <radius>"), out);

        out = server.run("sudo steve spawnstructure nothing", "rs999 info nothing");
        // A limit of -1 keeps trailing empty pieces, so the count is right even when the message
        // ends the output.
        assertEquals(2, out.split("Structure not found: nothing", -1).length - 1, out);

        // Run from the console rather than through sudo, each of these three commands must refuse
        // a non-player sender.
        out = server.run("spawnstructure ruined_house", "rs999 locate ruined_house", "rs999 despawn 5");
        assertEquals(3, out.split("This command can only be run by a player.", -1).length - 1, out);

        assertTrue(server.run("sudo steve rs999 despawn abc").contains("Invalid radius. Please enter a number."));

        // After deop, each of the six commands must answer with the permission message; the op on
        // the next line restores steve.
        out = server.run("deop steve", "sudo steve spawnstructure ruined_house", "sudo steve rs999 reload", "sudo steve rs999 list",
                "sudo steve rs999 info ruined_house", "sudo steve rs999 locate ruined_house", "sudo steve rs999 despawn 5");
        assertEquals(6, out.split("You don't have permission to use this command.", -1).length - 1, out);
        assertTrue(server.run("op steve", "sudo steve rs999 reload").contains("reloaded"));
    }

    @Test
    void emptyAllowedBiomesLetTheSunkenStructuresSpawnInAnyBiome() throws IOException {
        // An empty allowed-biomes list must mean no biome restriction, so with chance 1.0 both
        // sunken structures spawn near the start area.
        TestServer server = new TestServer(TestServer.config(folder,
                "structures.sunken_shrine.spawn-chance-per-chunk", 1.0, "structures.sunken_shrine.allowed-biomes", List.of(),
                "structures.sunken_graveyard.spawn-chance-per-chunk", 1.0, "structures.sunken_graveyard.allowed-biomes", List.of()));
        String out = server.run("join steve", "sudo steve rs999 locate sunken_shrine", "sudo steve rs999 locate sunken_graveyard");
        assertTrue(out.contains("Nearest sunken_shrine found") && out.contains("Nearest sunken_graveyard found"), out);
    }

    @Test
    void structuresLeaveTheirDoorwaysLadderAndTrapOpen() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        // The four structures are built 200 blocks apart along x, so their blocks cannot touch.
        server.run("join steve", "tp steve 40 71 40", "sudo steve spawnstructure desert_temple_ruins",
                "tp steve 240 71 40", "sudo steve spawnstructure collapsed_mineshaft",
                "tp steve 440 71 40", "sudo steve spawnstructure collapsed_watchtower",
                "tp steve 640 71 40", "sudo steve spawnstructure pillager_castle");
        World world = Bukkit.getWorld("world");
        // For each structure, the three columns at x offsets 0 to 2 must be air at y 71 and 72.
        // The temple's are at z 40, and the mineshaft's at z 40 and z 49.
        for (int x = 0; x < 3; x++) {
            for (int y = 71; y <= 72; y++) {
                assertEquals(Material.AIR, world.getBlockAt(46 + x, y, 40).getType(), "the temple's doorway in its front wall");
                assertEquals(Material.AIR, world.getBlockAt(244 + x, y, 40).getType(), "the mineshaft's entrance in its north wall");
                assertEquals(Material.AIR, world.getBlockAt(244 + x, y, 49).getType(), "the mineshaft's entrance in its south wall");
            }
        }
        // The temple's trap: a pressure plate open to the room at its centre, on TNT
        assertEquals(Material.STONE_PRESSURE_PLATE, world.getBlockAt(47, 70, 47).getType());
        assertEquals(Material.AIR, world.getBlockAt(47, 71, 47).getType());
        assertEquals(Material.TNT, world.getBlockAt(47, 69, 47).getType());
        // The watchtower's ladder reaches its platform, under a gap in the railing
        assertEquals(Material.LADDER, world.getBlockAt(444, 82, 42).getType());
        assertEquals(Material.AIR, world.getBlockAt(444, 83, 42).getType());
        // The castle's centre tower keeps its bottom wall ring (but its two entrances) and its south wall
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                boolean ring = i == 0 || i == 4 || j == 0 || j == 4;
                boolean entrance = (i == 2 && j == 0) || (i == 0 && j == 2);
                if (ring && !entrance) assertTrue(world.getBlockAt(647 + i, 71, 47 + j).getType().name().endsWith("STONE_BRICKS"));
            }
            assertTrue(world.getBlockAt(647 + i, 72, 51).getType().name().endsWith("STONE_BRICKS"));
        }
    }

    /** The blocks of the containers that chest_data.yml tracks for a structure, once the server has stopped. */
    private static List<Block> savedContainers(Path server, String structure) {
        // Loads the chests section of chest_data.yml; its keys follow the world;x;y;z form that
        // generated_structures.yml uses.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(TestServer.dataFolder(server).resolve("chest_data.yml").toFile());
        List<Block> containers = new ArrayList<>();
        ConfigurationSection chests = saved.getConfigurationSection("chests");
        for (String key : chests.getKeys(false)) {
            String[] parts = key.split(";");
            // Each value names the structure that owns the container, so other structures' entries
            // are skipped.
            if (!structure.equals(chests.getString(key))) continue;
            containers.add(Bukkit.getWorld(parts[0]).getBlockAt(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        }
        return containers;
    }

    @Test
    void naturalQuarriesAreDugWithTheirBarrelsOnTheFloor() throws IOException {
        // This uses the test's own folder, so savedContainers later reads the same data folder.
        // Bukkit.getWorld then sees the worlds of the stopped server, the last one created.
        List<int[]> quarries = naturalSpawns(folder, "abandoned_quarry", true);
        World world = Bukkit.getWorld("world");
        assertFalse(quarries.isEmpty());
        for (int[] quarry : quarries) {
            int x = quarry[0], top = quarry[1], z = quarry[2];
            // The pit is sampled at its top level and 10 blocks lower. More than 12 of the 25
            // blocks in the 5 by 5 square around the centre must be air.
            for (int y : new int[] {top, top - 10}) {
                int air = 0;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (world.getBlockAt(x + dx, y, z + dz).getType() == Material.AIR) air++;
                    }
                }
                assertTrue(air > 12, "the pit at " + x + " " + top + " " + z + " holds only " + air + " of 25 air blocks at y " + y);
            }
        }
        List<Block> barrels = savedContainers(folder, "abandoned_quarry").stream().filter(block -> block.getType() == Material.BARREL).toList();
        assertFalse(barrels.isEmpty()); // the overseer's hut holds the chest
        for (Block barrel : barrels) {
            // A barrel with stone right above it would sit inside the rock rather than on an open
            // floor.
            assertFalse(world.getBlockAt(barrel.getX(), barrel.getY() + 1, barrel.getZ()).getType() == Material.STONE, "barrel buried in the rock at " + barrel.getX() + " " + barrel.getY() + " " + barrel.getZ());
        }
    }

    @Test
    void piglinVillageHousesAndPathsLeaveTheirChestsStanding() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        server.run("join steve");
        // Twenty villages 300 blocks apart in the nether give several houses and paths a chance to
        // overwrite a chest.
        for (int i = 0; i < 20; i++) {
            server.run("tp steve " + (i * 300) + " 41 0 world_nether", "sudo steve spawnstructure piglin_village");
        }
        server.run("stop");
        List<Block> chests = savedContainers(folder, "piglin_village");
        assertFalse(chests.isEmpty());
        // Every tracked chest must still be a chest after the whole village is placed.
        for (Block chest : chests) assertEquals(Material.CHEST, chest.getType(), "no chest at " + chest.getX() + " " + chest.getY() + " " + chest.getZ());
    }

    /**
     * Runs once for each name that TestServer.structures returns, all 11 structures.
     */
    @ParameterizedTest
    @MethodSource("com.yourname.ruinedstructures999.TestServer#structures")
    void eachStructureRegistersAContainer(String structure) throws IOException {
        // A piglin village has its chest only in a big house, so each structure is built ten times
        TestServer server = new TestServer(TestServer.config(folder));
        server.run("join steve");
        for (int i = 0; i < 10; i++) {
            // Ten builds 100 blocks apart along x raise the odds that a structure whose container
            // is not in every build registers one.
            server.run("tp steve " + (i * 100) + " 71 0", "sudo steve spawnstructure " + structure);
        }
        server.run("stop");
        String saved = Files.readString(TestServer.dataFolder(folder).resolve("chest_data.yml"));
        // A value followed by a newline matches a YAML line that ends in this structure's name.
        assertTrue(saved.contains(": " + structure + "\n"), saved);
    }
}
