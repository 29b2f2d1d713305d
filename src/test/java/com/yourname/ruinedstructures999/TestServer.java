/*
 * Prepares and drives the console server that every integration test runs. The constructor copies
 * the built jar into plugins/, points the server's output at an in-memory buffer and starts it.
 * run then feeds console lines and returns only what they printed. config writes config.yml into
 * the plug-in's data folder. Tests call it before creating the server, or before rs999 reload, for
 * the settings to take effect.
 */
package com.yourname.ruinedstructures999;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/** The stand-in server run from a folder that holds the built plug-in jar, driven by console lines. */
final class TestServer {
    /**
     * These 11 names are the ones the list tests count. They also feed the parameterized test, and
     * config zeroes each one's spawn chance.
     */
    static final List<String> STRUCTURES = List.of("piglin_village", "collapsed_watchtower", "ruined_house",
            "sunken_shrine", "bandit_camp", "pillager_castle", "abandoned_quarry", "haunted_graveyard",
            "sunken_graveyard", "collapsed_mineshaft", "desert_temple_ruins");

    static List<String> structures() {
        return STRUCTURES;
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;

    TestServer(Path folder) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        // Replacing lets a test start a second server on the same folder, as the restart test
        // does.
        Files.copy(Path.of("target/RuinedStructures999.jar"), folder.resolve("plugins/RuinedStructures999.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        server = new Server(folder.toFile(), new PrintStream(output, true));
        server.start();
    }

    /** Writes the shipped config.yml with every spawn chance at 0, then the given path-value pairs. */
    static Path config(Path folder, Object... settings) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        // Zeroing every chance means no structure spawns while start populates the chunks around
        // spawn. Only settings passed here raise one again.
        for (String structure : STRUCTURES) config.set("structures." + structure + ".spawn-chance-per-chunk", 0.0);
        // Settings come in path, value pairs; a value can be a list or map, which
        // YamlConfiguration writes as nested YAML.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(dataFolder(folder).resolve("config.yml").toFile());
        return folder;
    }

    static Path dataFolder(Path folder) {
        return folder.resolve("plugins/RuinedStructures999");
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // Clearing the buffer first makes each call return only the output of its own lines.
        output.reset();
        for (String line : lines) server.console(line);
        return output.toString();
    }
}
