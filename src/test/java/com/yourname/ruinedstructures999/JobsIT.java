/*
 * Integration tests for the plug-in's everyday jobs. Each test boots a console server over a fresh
 * temporary folder holding the built jar, and drives it with console lines as a player named
 * steve. It then checks the printed text and the YAML files the plug-in writes. Most tests first
 * zero every natural spawn chance through TestServer.config. Many then force a bandit camp at 40
 * 71 40 with campAt40, so the camp's barrels and campfire sit at fixed coordinates.
 */
package com.yourname.ruinedstructures999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, run the way a server owner runs it. */
class JobsIT {
    /**
     * Matches a printed line such as "slot 3: BREAD x2". Group 1 is the material and group 2 the
     * amount; any trailing enchantment map is not part of the match.
     */
    private static final Pattern SLOT = Pattern.compile("slot \\d+: (\\w+) x(\\d+)");

    /**
     * JUnit gives each test its own empty directory, so tracking files and config from one test
     * never reach another.
     */
    @TempDir
    Path folder;

    /**
     * The settings go through TestServer.config, so every chance is 0 unless raised. tp populates
     * the chunks within 2 of chunk 2,2 around the camp, and sudo runs spawnstructure as steve, who
     * is op from joining.
     */
    private TestServer campAt40(Object... settings) throws IOException {
        TestServer server = new TestServer(TestServer.config(folder, settings));
        server.run("join steve", "tp steve 40 71 40", "sudo steve spawnstructure bandit_camp");
        return server;
    }

    /**
     * Whole matches are returned, so two lists compare equal only when every slot holds the same
     * material and amount.
     */
    static List<String> slots(String output) {
        return SLOT.matcher(output).results().map(MatchResult::group).toList();
    }

    @Test
    void enableWritesTheDefaultConfigAndDisableSavesTracking() throws IOException {
        // No config is written first, so the plug-in lays down its own config.yml, which must
        // equal the shipped resource text exactly.
        TestServer server = new TestServer(folder);
        Path data = TestServer.dataFolder(folder);
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(data.resolve("config.yml")));
        // Splitting on "\n- " yields one piece more than there are entries, so 11 listed
        // structures give 12 pieces.
        assertEquals(11, server.run("rs999 list").split("\n- ").length - 1);
        server.run("stop");
        assertTrue(Files.exists(data.resolve("generated_structures.yml")));
        assertTrue(Files.exists(data.resolve("chest_data.yml")));
    }

    @Test
    void newChunksSpawnStructures() throws IOException {
        // With a per-chunk chance of 1.0, every chunk populated at start succeeds its roll, so a
        // house is already tracked before steve joins and locates it.
        TestServer server = new TestServer(TestServer.config(folder, "structures.ruined_house.spawn-chance-per-chunk", 1.0));
        assertTrue(server.run("join steve", "sudo steve rs999 locate ruined_house").contains("Nearest ruined_house found at"));
    }

    @Test
    void spawnStructureBuildsAtThePlayerAndTracksIt() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        String out = server.run("join steve", "tp steve 40 71 40", "sudo steve spawnstructure bandit_camp",
                "open steve 46 71 46", "sudo steve rs999 locate bandit_camp");
        assertTrue(out.contains("Force-spawned structure: bandit_camp at your location."), out);
        // The campfire at an offset of 6,6 from the player shows the camp was built relative to
        // where steve stood.
        assertTrue(out.contains("CAMPFIRE at 46 71 46 is no container"), out);
        assertTrue(out.contains("X: 40, Y: 71, Z: 40"), out);
    }

    @Test
    void reloadRereadsTheConfig() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder));
        // This rewrites config.yml while the server runs; the old settings stay in force until the
        // reload on the next line.
        TestServer.config(folder, "structures.ruined_house.enabled", false);
        assertTrue(server.run("rs999 reload").contains("config and structure rules reloaded"));
        assertTrue(server.run("rs999 info ruined_house").contains("Structure not found: ruined_house"));
    }

    @Test
    void listShowsEachStructureWithItsChance() throws IOException {
        TestServer server = new TestServer(TestServer.config(folder, "structures.bandit_camp.spawn-chance-per-chunk", 0.5,
                "structures.ruined_house.disabled-worlds", List.of("world")));
        String out = server.run("rs999 list");
        assertTrue(out.contains("- bandit_camp | Spawn Chance: 0.5 | Enabled Here: Yes"), out);
        // The world is disabled for ruined_house, so it lists as No here; its chance is 0.0
        // because TestServer.config zeroes every chance.
        assertTrue(out.contains("- ruined_house | Spawn Chance: 0.0 | Enabled Here: No"), out);
        assertEquals(11, out.split("\n- ").length - 1);
    }

    @Test
    void infoShowsChanceBiomesAndYRange() throws IOException {
        TestServer server = new TestServer(folder);
        String out = server.run("rs999 info ruined_house", "rs999 info desert_temple_ruins");
        // This server runs on the shipped config, so 0.1 is that file's chance for ruined_house in
        // this world.
        assertTrue(out.contains("Spawn Chance (world): 0.1\nEnabled In This World: Yes\nAllowed Biomes: Any\nSpawn Y Range: 60 to 100"), out);
        assertTrue(out.contains("Allowed Biomes: [DESERT]\nSpawn Y Range: 60 to 90"), out);
    }

    @Test
    void locateFindsTheNearestInThePlayersWorld() throws IOException {
        TestServer server = campAt40();
        // A second camp goes at 200 71 40. From 60 71 40 the first camp is 20 blocks away and the
        // second 140, so 20.00 is the nearest. In the nether, tracked camps in the overworld must
        // not count.
        String out = server.run("tp steve 200 71 40", "sudo steve spawnstructure bandit_camp", "tp steve 60 71 40",
                "sudo steve rs999 locate bandit_camp", "tp steve 60 41 40 world_nether", "sudo steve rs999 locate bandit_camp");
        assertTrue(out.contains("Nearest bandit_camp found at: X: 40, Y: 71, Z: 40 (Distance: 20.00 blocks)"), out);
        assertTrue(out.contains("No bandit_camp found in this world."), out);
    }

    @Test
    void despawnStopsTrackingWithinTheRadius() throws IOException {
        TestServer server = campAt40();
        // Steve still stands at the camp's origin, so its distance is 0 and a radius of 5 covers
        // exactly that one camp.
        assertTrue(server.run("sudo steve rs999 despawn 5").contains("Removed 1 structures from tracking within 5.0 blocks."));
        assertTrue(server.run("sudo steve rs999 locate bandit_camp").contains("No bandit_camp found"));
    }

    @Test
    void openingAStructureBarrelFillsItOnce() throws IOException {
        TestServer server = campAt40();
        String first = server.run("open steve 42 71 42");
        List<String> items = slots(first);
        // The shipped bandit camp loot fills 3 to 5 slots, each drawn from the materials listed
        // next.
        assertTrue(items.size() >= 3 && items.size() <= 5, first);
        Set<String> banditLoot = Set.of("CROSSBOW", "ARROW", "EMERALD", "BREAD", "COOKED_BEEF", "IRON_INGOT", "GOLD_NUGGET");
        SLOT.matcher(first).results().forEach(slot -> assertTrue(banditLoot.contains(slot.group(1)), slot.group()));
        // A second open must show the same slots, so a barrel is filled only the first time it is
        // opened.
        assertEquals(items, slots(server.run("open steve 42 71 42")));
    }

    @Test
    void trackingAndLootedMarksSurviveARestart() throws IOException {
        // What is tracked in a world that is not loaded when the plug-in enables is kept as it is
        Path data = Files.createDirectories(TestServer.dataFolder(folder));
        // later_world is not one of the server's two worlds, so these entries can only survive if
        // the plug-in carries them through load and save untouched.
        Files.writeString(data.resolve("generated_structures.yml"), "later_world;5;70;5: bandit_camp\n");
        Files.writeString(data.resolve("chest_data.yml"), "chests:\n  later_world;6;70;6: bandit_camp\nlooted:\n  later_world;6;70;6: true\n");
        // Opening the barrel marks it looted, and stop makes the plug-in rewrite both files with
        // that mark.
        campAt40().run("open steve 42 71 42", "stop");
        assertTrue(Files.readString(data.resolve("generated_structures.yml")).contains("later_world;5;70;5: bandit_camp"));
        String chests = Files.readString(data.resolve("chest_data.yml"));
        assertTrue(chests.contains("  later_world;6;70;6: bandit_camp") && chests.contains("  later_world;6;70;6: true"), chests);
        // The restart reuses the folder's config.yml and saved worlds, so the camp's blocks and
        // tracking return without spawning it again.
        String out = new TestServer(folder).run("join steve", "sudo steve rs999 locate bandit_camp", "open steve 42 71 42",
                "open steve 50 71 46");
        assertTrue(out.contains("Nearest bandit_camp found at: X: 40, Y: 71, Z: 40"), out);
        assertTrue(out.contains("BARREL at 42 71 42 is empty"), out); // looted before the restart
        assertTrue(out.contains("BARREL at 50 71 46 holds:"), out); // still tracked, filled at its first open
    }
}
