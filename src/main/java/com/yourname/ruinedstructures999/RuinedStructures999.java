/*
 * Runs a Bukkit plugin that builds custom ruin structures and keeps track of where they and their
 * loot containers are. On enable it reads the config and loads two YAML data files, then registers
 * one Structure per enabled config section. It then hands itself to the spawning and loot
 * listeners, which use the public accessors to check world toggles, overlap and container state.
 * Generated origins, container types and looted flags live in in-memory maps. They are written
 * back to disk only in onDisable, together with any saved entries that could not be parsed at load
 * time. Commands let players force-spawn a structure, reload rules, list or inspect structures,
 * find the nearest tracked one, or drop tracking within a radius.
 */
package com.yourname.ruinedstructures999;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the plugin entry point and the single owner of all tracking state; the listeners get
 * this instance in their constructors rather than building their own.
 */
public class RuinedStructures999 extends JavaPlugin {

    /**
     * Assigned at the start of onEnable, so it is null until the plugin has been enabled.
     */
    public static RuinedStructures999 plugin; // Static instance for easier access

    /**
     * Keyed by the lower-case config key, such as "piglin_village"; getStructure lower-cases its
     * argument to match these keys.
     */
    private final Map<String, Structure> structures = new HashMap<>(); // Registered structures
    /**
     * Maps each registered structure key to the lower-cased world names from its enabled-worlds
     * list; an empty set means no allow-list. Rebuilt with the registry on every reload.
     */
    private final Map<String, Set<String>> structureEnabledWorlds = new HashMap<>();
    /**
     * Maps each registered structure key to the lower-cased world names from its disabled-worlds
     * list, which win over the enabled list in isStructureEnabledInWorld.
     */
    private final Map<String, Set<String>> structureDisabledWorlds = new HashMap<>();
    /**
     * Keys are always block-normalized Locations (whole coordinates, zero yaw and pitch), so
     * lookups from any point inside the same block compare equal.
     */
    private final Map<Location, String> chestLocations = new HashMap<>(); // Locations of spawned chests
    /**
     * Holds normalized block Locations just like chestLocations; a location may be marked looted
     * without ever being registered as a container.
     */
    private final Set<Location> lootedChests = new HashSet<>(); // Structure containers that have already been looted
    /**
     * Unlike the chest maps, keys are stored exactly as passed to addGeneratedStructure, fractions
     * included; they only become whole numbers after a save and reload cycle.
     */
    private final Map<Location, String> generatedStructures = new HashMap<>(); // All generated structure origins
    // Saved entries that could not be read back, such as those of a world not loaded yet: written back as they were
    private final Map<String, String> unreadGeneratedStructures = new HashMap<>();
    /**
     * Keys here are full YAML paths such as "chests.<key>" or "looted.<key>", so setting them on a
     * fresh config rebuilds the same nesting.
     */
    private final Map<String, Object> unreadChestData = new HashMap<>();
    /**
     * Reassigned on reload, so every method reads the current config through this field rather
     * than caching values, except for the world toggles and structure parameters.
     */
    private FileConfiguration config; // Config object
    private boolean debugEnabled = false; // Internal debug flag

    @Override
    public void onEnable() {
        plugin = this; // Set static instance
        // Writes the bundled default config into the data folder only when none exists yet;
        // getConfig then reads it.
        saveDefaultConfig();
        config = getConfig();
        // The debug flag is read before the data files load, so their load messages follow the
        // configured setting.
        debugEnabled = config.getBoolean("debug", false);

        // Both loads resolve worlds by name through Bukkit, so entries whose world is not loaded
        // yet at this point end up in the unread maps instead of the live ones.
        loadGeneratedStructures(); // Load previously generated structures
        loadChestData(); // Load chest location data

        // Structures are registered before the listeners so the registry is already filled when
        // the first event arrives.
        registerStructures(); // Register all custom structures with configs

        // Initialize listeners
        getServer().getPluginManager().registerEvents(new StructureSpawningListener(this), this);
        getServer().getPluginManager().registerEvents(new LootHandler(this), this);

        debugInfo("RuinedStructures999 enabled with " + structures.size() + " registered structures.");
    }

    @Override
    public void onDisable() {
        // Tracking data is written to disk only here; everything recorded since enable exists only
        // in memory until then.
        saveGeneratedStructures(); // Save generated structures on shutdown
        saveChestData();           // Save chest data on shutdown
    }

    /**
     * Rebuilds the registry from scratch on enable and on reload. Each block reads the same keys
     * under structures.<key>: enabled (default true), spawn chance, biomes, per-world chances, min
     * and max Y, and loot table. A disabled structure is left out of both the registry and the
     * toggle caches, so getStructure returns null for it.
     */
    private void registerStructures() {
        structures.clear();
        structureEnabledWorlds.clear();
        structureDisabledWorlds.clear();
        // PiglinVillage
        if (config.getBoolean("structures.piglin_village.enabled", true)) {
                // The constructor argument order is name, default spawn chance, allowed biomes,
                // per-world chances, min Y, max Y, loot table; the defaults shown apply only when
                // the key is missing from the config.
                registerStructure("piglin_village",
                    new PiglinVillage("piglin_village",
                        config.getDouble("structures.piglin_village.spawn-chance-per-chunk", 0.14),
                        getBiomesFromConfig("structures.piglin_village.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.piglin_village.world-specific-spawn-chance"),
                        config.getInt("structures.piglin_village.min-spawn-y", 10), // Default 10
                        config.getInt("structures.piglin_village.max-spawn-y", 120), // Default 120
                        castLootTable(config.getList("structures.piglin_village.loot-table"))));
        }

        // WatchTower
        if (config.getBoolean("structures.collapsed_watchtower.enabled", true)) {
                registerStructure("collapsed_watchtower",
                    new WatchTower("collapsed_watchtower",
                        config.getDouble("structures.collapsed_watchtower.spawn-chance-per-chunk", 0.12),
                        getBiomesFromConfig("structures.collapsed_watchtower.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.collapsed_watchtower.world-specific-spawn-chance"),
                        config.getInt("structures.collapsed_watchtower.min-spawn-y", 60), // Default 60
                        config.getInt("structures.collapsed_watchtower.max-spawn-y", 150), // Default 150
                        castLootTable(config.getList("structures.collapsed_watchtower.loot-table"))));
        }

        // RuinedHouse
        if (config.getBoolean("structures.ruined_house.enabled", true)) {
                registerStructure("ruined_house",
                    new RuinedHouse("ruined_house",
                        config.getDouble("structures.ruined_house.spawn-chance-per-chunk", 0.10),
                        getBiomesFromConfig("structures.ruined_house.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.ruined_house.world-specific-spawn-chance"),
                        config.getInt("structures.ruined_house.min-spawn-y", 60), // Default 60
                        config.getInt("structures.ruined_house.max-spawn-y", 100), // Default 100
                        castLootTable(config.getList("structures.ruined_house.loot-table"))));
        }

        // SunkenShrine
        if (config.getBoolean("structures.sunken_shrine.enabled", true)) {
                registerStructure("sunken_shrine",
                    new SunkenShrine("sunken_shrine",
                        config.getDouble("structures.sunken_shrine.spawn-chance-per-chunk", 0.05),
                        getBiomesFromConfig("structures.sunken_shrine.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.sunken_shrine.world-specific-spawn-chance"),
                        config.getInt("structures.sunken_shrine.min-spawn-y", 20), // Default 20
                        config.getInt("structures.sunken_shrine.max-spawn-y", 60), // Default 60
                        castLootTable(config.getList("structures.sunken_shrine.loot-table"))));
        }

        // BanditCamp
        if (config.getBoolean("structures.bandit_camp.enabled", true)) {
                registerStructure("bandit_camp",
                    new BanditCamp("bandit_camp",
                        config.getDouble("structures.bandit_camp.spawn-chance-per-chunk", 0.08),
                        getBiomesFromConfig("structures.bandit_camp.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.bandit_camp.world-specific-spawn-chance"),
                        config.getInt("structures.bandit_camp.min-spawn-y", 60), // Default 60
                        config.getInt("structures.bandit_camp.max-spawn-y", 100), // Default 100
                        castLootTable(config.getList("structures.bandit_camp.loot-table"))));
        }

        // PillagerCastle
        if (config.getBoolean("structures.pillager_castle.enabled", true)) {
                registerStructure("pillager_castle",
                    new PillagerCastle("pillager_castle",
                        config.getDouble("structures.pillager_castle.spawn-chance-per-chunk", 0.02),
                        getBiomesFromConfig("structures.pillager_castle.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.pillager_castle.world-specific-spawn-chance"),
                        config.getInt("structures.pillager_castle.min-spawn-y", 60), // Default 60
                        config.getInt("structures.pillager_castle.max-spawn-y", 120), // Default 120
                        castLootTable(config.getList("structures.pillager_castle.loot-table"))));
        }
        
        // AbandonedQuarry
        if (config.getBoolean("structures.abandoned_quarry.enabled", true)) {
            registerStructure("abandoned_quarry",
                new AbandonedQuarry("abandoned_quarry",
                    config.getDouble("structures.abandoned_quarry.spawn-chance-per-chunk", 0.04),
                    getBiomesFromConfig("structures.abandoned_quarry.allowed-biomes"),
                    getWorldSpecificSpawnChancesFromConfig("structures.abandoned_quarry.world-specific-spawn-chance"),
                    config.getInt("structures.abandoned_quarry.min-spawn-y", 40), // Default 40
                    config.getInt("structures.abandoned_quarry.max-spawn-y", 90), // Default 90
                    castLootTable(config.getList("structures.abandoned_quarry.loot-table"))));
        }

        // HauntedGraveyard
        if (config.getBoolean("structures.haunted_graveyard.enabled", true)) {
                registerStructure("haunted_graveyard",
                    new HauntedGraveyard("haunted_graveyard",
                        config.getDouble("structures.haunted_graveyard.spawn-chance-per-chunk", 0.05),
                        getBiomesFromConfig("structures.haunted_graveyard.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.haunted_graveyard.world-specific-spawn-chance"),
                        config.getInt("structures.haunted_graveyard.min-spawn-y", 60), // Default 60
                        config.getInt("structures.haunted_graveyard.max-spawn-y", 100), // Default 100
                        castLootTable(config.getList("structures.haunted_graveyard.loot-table"))));
        }
        
        // SunkenGraveyard
        if (config.getBoolean("structures.sunken_graveyard.enabled", true)) {
                registerStructure("sunken_graveyard",
                    new SunkenGraveyard("sunken_graveyard",
                        config.getDouble("structures.sunken_graveyard.spawn-chance-per-chunk", 0.06),
                        getBiomesFromConfig("structures.sunken_graveyard.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.sunken_graveyard.world-specific-spawn-chance"),
                        config.getInt("structures.sunken_graveyard.min-spawn-y", 20), // Default 20
                        config.getInt("structures.sunken_graveyard.max-spawn-y", 60), // Default 60
                        castLootTable(config.getList("structures.sunken_graveyard.loot-table"))));
        }

        // CollapsedMineShaft
        if (config.getBoolean("structures.collapsed_mineshaft.enabled", true)) {
                // This is the only default Y range that starts below zero.
                registerStructure("collapsed_mineshaft",
                    new CollapsedMineShaft("collapsed_mineshaft",
                        config.getDouble("structures.collapsed_mineshaft.spawn-chance-per-chunk", 0.08),
                        getBiomesFromConfig("structures.collapsed_mineshaft.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.collapsed_mineshaft.world-specific-spawn-chance"),
                        config.getInt("structures.collapsed_mineshaft.min-spawn-y", -10), // Default -10
                        config.getInt("structures.collapsed_mineshaft.max-spawn-y", 50), // Default 50
                        castLootTable(config.getList("structures.collapsed_mineshaft.loot-table"))));
        }

        // DesertTempleRuins
        if (config.getBoolean("structures.desert_temple_ruins.enabled", true)) {
                registerStructure("desert_temple_ruins",
                    new DesertTempleRuins("desert_temple_ruins",
                        config.getDouble("structures.desert_temple_ruins.spawn-chance-per-chunk", 0.03),
                        getBiomesFromConfig("structures.desert_temple_ruins.allowed-biomes"),
                        getWorldSpecificSpawnChancesFromConfig("structures.desert_temple_ruins.world-specific-spawn-chance"),
                        config.getInt("structures.desert_temple_ruins.min-spawn-y", 60), // Default 60
                        config.getInt("structures.desert_temple_ruins.max-spawn-y", 90), // Default 90
                        castLootTable(config.getList("structures.desert_temple_ruins.loot-table"))));
        }
    }

    /**
     * The key must equal the config section name, because cacheWorldToggles builds its config
     * paths from it.
     */
    private void registerStructure(String key, Structure structure) {
        structures.put(key, structure);
        cacheWorldToggles(key);
    }

    /**
     * Reads the world lists once per registration so the per-chunk toggle check does no config
     * lookups. For example, the key "ruined_house" reads structures.ruined_house.enabled-worlds
     * and structures.ruined_house.disabled-worlds.
     */
    private void cacheWorldToggles(String structureKey) {
        String root = "structures." + structureKey;
        structureEnabledWorlds.put(structureKey, getWorldSetFromConfig(root + ".enabled-worlds"));
        structureDisabledWorlds.put(structureKey, getWorldSetFromConfig(root + ".disabled-worlds"));
    }

    /**
     * A missing path yields an empty list and so an empty set. Blank or null names are dropped and
     * the rest are lower-cased so world matching ignores case: for example ["World", " "] becomes
     * {"world"}.
     */
    private Set<String> getWorldSetFromConfig(String path) {
        Set<String> result = new HashSet<>();
        for (String world : config.getStringList(path)) {
            if (world != null && !world.isBlank()) {
                result.add(world.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Turns the raw YAML list into a list of string-keyed maps. Entries that are not maps are
     * dropped, null keys are skipped, and every other key is passed through String.valueOf, so a
     * numeric YAML key 1 becomes "1". A missing list gives an immutable empty list, which
     * Structure keeps as is because it is not null.
     */
    private List<Map<String, Object>> castLootTable(List<?> rawList) {
        if (rawList == null) return Collections.emptyList();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object entry : rawList) {
            if (entry instanceof Map<?, ?> map) {
                Map<String, Object> converted = new HashMap<>();
                for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
                    if (mapEntry.getKey() == null) continue;
                    converted.put(String.valueOf(mapEntry.getKey()), mapEntry.getValue());
                }
                result.add(converted);
            }
        }
        return result;
    }

    /**
     * World names are kept exactly as written, unlike the lower-cased toggle sets, because
     * getSpawnChance looks them up by exact name. A path that is not a section gives an empty map,
     * so every world falls back to the default chance.
     */
    private Map<String, Double> getWorldSpecificSpawnChancesFromConfig(String path) {
        Map<String, Double> worldChances = new HashMap<>();
        if (config.isConfigurationSection(path)) {
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section != null) {
                for (String worldName : section.getKeys(false)) {
                    // Bukkit's getDouble without a default returns 0.0 for a value that is not a
                    // number, so a mistyped entry silently sets that world's chance to zero.
                    worldChances.put(worldName, section.getDouble(worldName));
                }
            }
        }
        return worldChances;
    }

    /**
     * Names are upper-cased before the enum lookup, so "plains" resolves to PLAINS. An unknown
     * name is skipped with a debug warning rather than failing registration, and an empty result
     * is what the info command shows as "Any".
     */
    private Set<Biome> getBiomesFromConfig(String path) {
        Set<Biome> biomes = new HashSet<>();
        for (String biomeName : config.getStringList(path)) {
            try {
                biomes.add(Biome.valueOf(biomeName.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                debugWarning("Unknown biome in config at " + path + ": " + biomeName);
            }
        }
        return biomes;
    }

    /**
     * Each top-level key has the form "world;x;y;z" and its value is the structure name. Missing
     * files leave the map empty.
     */
    private void loadGeneratedStructures() {
        File structuresFile = new File(getDataFolder(), "generated_structures.yml");
        if (!structuresFile.exists()) return;

        YamlConfiguration structuresConfig = YamlConfiguration.loadConfiguration(structuresFile);
        generatedStructures.clear();
        for (String key : structuresConfig.getKeys(false)) {
            // Keys that fail to parse keep their raw value in unreadGeneratedStructures, so
            // saveGeneratedStructures can write them back unchanged instead of losing structures
            // in worlds that load later.
            Location loc = parseDecimalLocationKey(key);
            if (loc == null) {
                unreadGeneratedStructures.put(key, structuresConfig.getString(key));
                continue;
            }

            String structureName = structuresConfig.getString(key);
            // Entries with a blank name are dropped entirely and are not preserved in the unread
            // map.
            if (structureName == null || structureName.isBlank()) continue;
            generatedStructures.put(loc, structureName);
        }
        debugInfo("Loaded " + generatedStructures.size() + " generated structures.");
    }

    /**
     * Builds a fresh file each time instead of editing the old one. Unread entries are set first,
     * so a live entry that produces the same key overwrites the preserved one.
     */
    private void saveGeneratedStructures() {
        File structuresFile = new File(getDataFolder(), "generated_structures.yml");
        YamlConfiguration structuresConfig = new YamlConfiguration();
        unreadGeneratedStructures.forEach(structuresConfig::set);

        for (Map.Entry<Location, String> entry : generatedStructures.entrySet()) {
            Location loc = entry.getKey();
            // Entries without a world would give a null key and are left out of the file.
            if (loc.getWorld() == null) continue;

            String key = toBlockLocationKey(loc); // Whole numbers: a '.' would split the key into nested sections
            // Two origins inside the same block, such as x 10.2 and x 10.7, produce the same key,
            // and whichever the HashMap iterates last is the one saved.
            structuresConfig.set(key, entry.getValue());
        }

        try {
            structuresConfig.save(structuresFile);
            debugInfo("Saved " + generatedStructures.size() + " generated structures.");
        } catch (IOException e) {
            getLogger().severe("Could not save generated structures: " + e.getMessage());
        }
    }

    /**
     * The file has two sections: "chests" maps a block key to a structure type, and "looted" maps
     * a block key to true. Both live sets are cleared first, so the file fully replaces the
     * in-memory state.
     */
    private void loadChestData() {
        File chestFile = new File(getDataFolder(), "chest_data.yml");
        if (!chestFile.exists()) return;

        YamlConfiguration chestConfig = YamlConfiguration.loadConfiguration(chestFile);
        chestLocations.clear();
        lootedChests.clear();

        ConfigurationSection chestSection = chestConfig.getConfigurationSection("chests");
        if (chestSection != null) {
            for (String key : chestSection.getKeys(false)) {
                Location loc = parseBlockLocationKey(key);
                if (loc == null) {
                    // The "chests." prefix is kept in the stored key so the value lands back in
                    // the same section when saved.
                    unreadChestData.put("chests." + key, chestSection.getString(key));
                    continue;
                }

                String structureType = chestSection.getString(key);
                if (structureType == null || structureType.isBlank()) continue;
                chestLocations.put(loc, structureType);
            }
        }

        ConfigurationSection lootedSection = chestConfig.getConfigurationSection("looted");
        if (lootedSection != null) {
            for (String key : lootedSection.getKeys(false)) {
                // Entries set to false are skipped before parsing, so they are neither loaded nor
                // preserved and vanish from the next save.
                if (!lootedSection.getBoolean(key, false)) continue;
                Location loc = parseBlockLocationKey(key);
                if (loc != null) {
                    lootedChests.add(loc);
                } else {
                    unreadChestData.put("looted." + key, true);
                }
            }
        }

        debugInfo("Loaded chest tracking data: " + chestLocations.size() + " containers, " + lootedChests.size() + " looted.");
    }

    /**
     * Writes preserved entries first and then the live maps, mirroring saveGeneratedStructures.
     * Every key is a whole-number block key, so no '.' can split a key into nested sections.
     */
    private void saveChestData() {
        File chestFile = new File(getDataFolder(), "chest_data.yml");
        YamlConfiguration chestConfig = new YamlConfiguration();
        unreadChestData.forEach(chestConfig::set);

        for (Map.Entry<Location, String> entry : chestLocations.entrySet()) {
            String key = toBlockLocationKey(entry.getKey());
            // toBlockLocationKey returns null for a location without a world, and such entries are
            // skipped.
            if (key == null) continue;
            chestConfig.set("chests." + key, entry.getValue());
        }

        for (Location looted : lootedChests) {
            String key = toBlockLocationKey(looted);
            if (key == null) continue;
            chestConfig.set("looted." + key, true);
        }

        try {
            chestConfig.save(chestFile);
            debugInfo("Saved chest tracking data.");
        } catch (IOException e) {
            getLogger().severe("Could not save chest tracking data: " + e.getMessage());
        }
    }

    /**
     * Parses origin keys and accepts fractional coordinates. For example, "world;12.5;64;-3" gives
     * Location(world, 12.5, 64, -3). String.split drops trailing empty parts, so "world;1;2;"
     * yields three parts and is rejected. The world must already be loaded, because
     * Bukkit.getWorld returns null otherwise.
     */
    private Location parseDecimalLocationKey(String key) {
        String[] parts = key.split(";");
        if (parts.length != 4) {
            debugWarning("Invalid location key: " + key);
            return null;
        }

        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            debugWarning("World not found while loading location: " + parts[0]);
            return null;
        }

        try {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            return new Location(world, x, y, z);
        } catch (NumberFormatException ex) {
            debugWarning("Invalid numeric coordinates in key: " + key);
            return null;
        }
    }

    /**
     * Accepts whole numbers only, because container keys are always written from block
     * coordinates. "world;12.5;64;-3" fails parseInt here, returns null, and is kept in the unread
     * map.
     */
    private Location parseBlockLocationKey(String key) {
        String[] parts = key.split(";");
        if (parts.length != 4) {
            debugWarning("Invalid block location key: " + key);
            return null;
        }

        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            debugWarning("World not found while loading block location: " + parts[0]);
            return null;
        }

        try {
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            return new Location(world, x, y, z);
        } catch (NumberFormatException ex) {
            debugWarning("Invalid block coordinates in key: " + key);
            return null;
        }
    }

    /**
     * Uses the floored block coordinates, so (world "world", 10.7, 64.0, -3.2) becomes
     * "world;10;64;-4"; negative fractions round down, not toward zero.
     */
    private String toBlockLocationKey(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    /**
     * Keeps the world and the floored coordinates and leaves yaw and pitch at zero. Location
     * equality compares those too, so a player-facing location and a loaded one in the same block
     * become equal keys.
     */
    private Location normalizeBlockLocation(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Accepts any letter case because every registered key is lower-case.
     */
    public Structure getStructure(String name) {
        if (name == null) return null;
        return structures.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the live registry, not a copy, so changes made by callers affect it, and reload
     * replaces its contents in place.
     */
    public Map<String, Structure> getStructures() {
        return structures;
    }

    /**
     * A later call for the same block replaces the recorded type; a null location, world or type
     * is ignored.
     */
    public void addChest(Location location, String structureType) {
        Location normalized = normalizeBlockLocation(location);
        if (normalized == null || structureType == null) return;
        chestLocations.put(normalized, structureType);
    }

    /**
     * Returns null both for untracked blocks and for locations without a world.
     */
    public String getStructureTypeForChest(Location location) {
        Location normalized = normalizeBlockLocation(location);
        if (normalized == null) return null;
        return chestLocations.get(normalized);
    }

    /**
     * Returns false for a null location or a missing world instead of throwing.
     */
    public boolean isChestLooted(Location location) {
        Location normalized = normalizeBlockLocation(location);
        return normalized != null && lootedChests.contains(normalized);
    }

    /**
     * Marking does not require the block to be in chestLocations; looted state is tracked
     * independently of container registration.
     */
    public void markChestAsLooted(Location location) {
        Location normalized = normalizeBlockLocation(location);
        if (normalized != null) {
            lootedChests.add(normalized);
        }
    }

    /**
     * The location is stored as given, without block normalization, so later removal needs an
     * equal Location, yaw and pitch included.
     */
    public void addGeneratedStructure(Location loc, String structureName) {
        if (loc == null || structureName == null) {
            return;
        }
        generatedStructures.put(loc, structureName);
    }

    /**
     * Removal relies on Location equality; a block-aligned copy of a fractional origin will not
     * match and leaves the entry in place.
     */
    public void removeGeneratedStructure(Location loc) {
        if (loc == null) {
            return;
        }
        generatedStructures.remove(loc);
    }

    public Map<Location, String> getGeneratedStructures() {
        return generatedStructures;
    }

    /**
     * An entry must pass two tests. If the enabled list is not empty, the world must appear in it;
     * after that, the disabled list always wins. Example: enabled {world, world_nether} and
     * disabled {world_nether} give "World" true (names are lower-cased), "world_nether" false and
     * "world_the_end" false. An unregistered name has no cached sets and so returns true.
     */
    public boolean isStructureEnabledInWorld(String structureName, String worldName) {
        if (structureName == null || worldName == null) {
            return false;
        }

        String structureKey = structureName.toLowerCase(Locale.ROOT);
        String worldKey = worldName.toLowerCase(Locale.ROOT);

        Set<String> enabledWorlds = structureEnabledWorlds.getOrDefault(structureKey, Collections.emptySet());
        if (!enabledWorlds.isEmpty() && !enabledWorlds.contains(worldKey)) {
            return false;
        }

        Set<String> disabledWorlds = structureDisabledWorlds.getOrDefault(structureKey, Collections.emptySet());
        return !disabledWorlds.contains(worldKey);
    }

    /**
     * Reads both settings from the config on each call, so a reload takes effect at once.
     * Prevention is off, or the radius is zero or negative, means there is never a conflict. The
     * check scans every tracked origin linearly.
     */
    public boolean hasNearbyGeneratedStructure(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        if (!config.getBoolean("structure-overlap-prevention.enabled", true)) {
            return false;
        }

        double radius = config.getDouble("structure-overlap-prevention.radius", 40.0);
        if (radius <= 0.0) {
            return false;
        }

        // Comparing squared distances avoids a square root per origin. With radius 40 the bound is
        // 1600, so a spot 30 blocks east and 30 north (900 + 900 = 1800) is not near. The test is
        // strict, so exactly 40 blocks away also passes, and because the distance is 3D the height
        // difference counts too.
        double radiusSquared = radius * radius;
        for (Location existing : generatedStructures.keySet()) {
            if (existing == null || existing.getWorld() == null) continue;
            // Bukkit's distanceSquared throws IllegalArgumentException for locations in different
            // worlds, so the world filter must come first.
            if (!existing.getWorld().equals(location.getWorld())) continue;
            if (existing.distanceSquared(location) < radiusSquared) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Both debug helpers log only while the flag from the config is set, so routine load and save
     * messages are silent by default.
     */
    public void debugInfo(String message) {
        if (debugEnabled) {
            getLogger().info(message);
        }
    }

    public void debugWarning(String message) {
        if (debugEnabled) {
            getLogger().warning(message);
        }
    }

    /**
     * Dispatch uses the command's registered name, not the typed label, so aliases route the same
     * way. The handlers always return true and print their own usage lines; false here only covers
     * unknown commands.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("spawnstructure")) {
            return handleSpawnStructureCommand(sender, args);
        }

        if (command.getName().equalsIgnoreCase("rs999")) {
            return handleMainCommand(sender, args);
        }

        return false;
    }

    /**
     * Checks run in order: permission, then player-only, then argument count. The structure is
     * generated at the player's exact position with no biome, Y range, world toggle or overlap
     * checks. The unnormalized location is then recorded, so it keeps the player's fractional
     * coordinates, yaw and pitch.
     */
    private boolean handleSpawnStructureCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ruinedstructures999.spawnstructure")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be run by a player.");
            return true;
        }

        Player player = (Player) sender;
        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /spawnstructure <structure_name>");
            return true;
        }

        String structureName = args[0].toLowerCase(Locale.ROOT);
        Structure structure = getStructure(structureName);
        if (structure == null) {
            sender.sendMessage(ChatColor.RED + "Structure not found: " + structureName);
            return true;
        }

        Location loc = player.getLocation();
        // Tracking happens only after generate returns, so an exception during generation leaves
        // nothing recorded.
        structure.generate(loc); // Generate at player's location
        addGeneratedStructure(loc, structure.getName()); // Track generated structure
        sender.sendMessage(ChatColor.GREEN + "Force-spawned structure: " + structure.getName() + " at your location.");
        debugInfo("Force-spawned structure " + structure.getName() + " at " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
        return true;
    }

    /**
     * Subcommands are matched case-insensitively, and each handler checks its own permission, so a
     * sender may use some subcommands and not others.
     */
    private boolean handleMainCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /rs999 <reload|list|info <structure_name>|locate <structure_name>|despawn <radius>>");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload":
                return handleReloadCommand(sender);
            case "list":
                return handleListCommand(sender);
            case "info":
                return handleInfoCommand(sender, args);
            case "locate":
                return handleLocateCommand(sender, args);
            case "despawn":
                return handleDespawnCommand(sender, args);
            default:
                sender.sendMessage(ChatColor.YELLOW + "Usage: /rs999 <reload|list|info <structure_name>|locate <structure_name>|despawn <radius>>");
                return true;
        }
    }

    /**
     * Reloads only the config and the structure rules; the tracked origins, containers and looted
     * flags in memory are left untouched.
     */
    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("ruinedstructures999.reload")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        reloadConfig();
        // The field must be refreshed before registerStructures runs, because that method reads
        // through it and would otherwise rebuild from the old values.
        config = getConfig();
        debugEnabled = config.getBoolean("debug", false);
        registerStructures(); // Re-register structures with the reloaded config
        sender.sendMessage(ChatColor.GREEN + "RuinedStructures999 config and structure rules reloaded.");
        debugInfo("Reload complete. Registered structures: " + structures.size());
        return true;
    }

    /**
     * For console senders the world shown and used for chances and toggles is the first loaded
     * world, as chosen by resolveWorldNameForSender.
     */
    private boolean handleListCommand(CommandSender sender) {
        if (!sender.hasPermission("ruinedstructures999.list")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        String worldName = resolveWorldNameForSender(sender);
        sender.sendMessage(ChatColor.GREEN + "--- Registered Ruined Structures (world: " + worldName + ") ---");
        for (Structure structure : structures.values()) {
            // The structure name doubles as the toggle key because every structure is constructed
            // with its config key as its name.
            boolean enabledInWorld = isStructureEnabledInWorld(structure.getName(), worldName);
            sender.sendMessage(ChatColor.YELLOW + "- " + structure.getName() + ChatColor.WHITE +
                    " | Spawn Chance: " + structure.getSpawnChance(worldName) +
                    " | Enabled Here: " + (enabledInWorld ? "Yes" : "No"));
        }
        sender.sendMessage(ChatColor.GREEN + "--------------------------------------------------------------");
        return true;
    }

    /**
     * Like list, this reports for the sender's world; the biome line shows "Any" when the
     * configured set is empty.
     */
    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ruinedstructures999.info")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /rs999 info <structure_name>");
            return true;
        }

        String structureName = args[1].toLowerCase(Locale.ROOT);
        Structure structure = getStructure(structureName);
        if (structure == null) {
            sender.sendMessage(ChatColor.RED + "Structure not found: " + structureName);
            return true;
        }

        String worldName = resolveWorldNameForSender(sender);

        sender.sendMessage(ChatColor.GREEN + "--- Structure Info: " + structure.getName() + " ---");
        sender.sendMessage(ChatColor.YELLOW + "Spawn Chance (" + worldName + "): " + ChatColor.WHITE + structure.getSpawnChance(worldName));
        sender.sendMessage(ChatColor.YELLOW + "Enabled In This World: " + ChatColor.WHITE + (isStructureEnabledInWorld(structure.getName(), worldName) ? "Yes" : "No"));
        sender.sendMessage(ChatColor.YELLOW + "Allowed Biomes: " + ChatColor.WHITE + (structure.getAllowedBiomes().isEmpty() ? "Any" : structure.getAllowedBiomes().toString()));
        sender.sendMessage(ChatColor.YELLOW + "Spawn Y Range: " + ChatColor.WHITE + structure.getMinSpawnY() + " to " + structure.getMaxSpawnY());
        sender.sendMessage(ChatColor.GREEN + "------------------------------------");
        return true;
    }

    /**
     * Matches tracked origins by stored name, ignoring case, in the player's world only, and keeps
     * the one with the smallest 3D distance. The name is not checked against the registry, so an
     * unknown or disabled name just reports none found.
     */
    private boolean handleLocateCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ruinedstructures999.locate")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be run by a player.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /rs999 locate <structure_name>");
            return true;
        }
        String structureName = args[1].toLowerCase(Locale.ROOT);
        Location playerLoc = player.getLocation();
        Location nearestStructureLoc = null;
        double minDistance = Double.MAX_VALUE;
        for (Map.Entry<Location, String> entry : generatedStructures.entrySet()) {
            // Stored names are never null, because addGeneratedStructure rejects null and loading
            // skips blank values.
            if (!entry.getValue().equalsIgnoreCase(structureName)) continue;
            Location structureLoc = entry.getKey();
            if (structureLoc.getWorld() == null || !structureLoc.getWorld().equals(playerLoc.getWorld())) continue;
            // The true distance, not the squared one, is used because the value is printed to two
            // decimals.
            double distance = playerLoc.distance(structureLoc);
            if (distance < minDistance) {
                minDistance = distance;
                nearestStructureLoc = structureLoc;
            }
        }
        if (nearestStructureLoc != null) {
            sender.sendMessage(ChatColor.GREEN + "Nearest " + structureName + " found at: X: "
                    + nearestStructureLoc.getBlockX() + ", Y: " + nearestStructureLoc.getBlockY() + ", Z: "
                    + nearestStructureLoc.getBlockZ() + " (Distance: " + String.format(Locale.US, "%.2f", minDistance) + " blocks)");
        } else {
            sender.sendMessage(ChatColor.RED + "No " + structureName + " found in this world.");
        }
        return true;
    }

    /**
     * Drops tracking only: the blocks, container entries and looted flags stay. The bound is
     * inclusive (distance <= radius). A negative radius or "NaN" matches nothing, while "Infinity"
     * parses and matches every origin in the player's world.
     */
    private boolean handleDespawnCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ruinedstructures999.despawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be run by a player.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /rs999 despawn <radius>");
            return true;
        }
        double radius;
        try {
            radius = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid radius. Please enter a number.");
            return true;
        }
        Location playerLoc = player.getLocation();
        int despawnedCount = 0;
        // Matches are gathered first and removed afterwards, because removing from
        // generatedStructures while iterating its entry set would throw
        // ConcurrentModificationException.
        Map<Location, String> structuresToRemove = new HashMap<>();
        for (Map.Entry<Location, String> entry : generatedStructures.entrySet()) {
            Location structureLoc = entry.getKey();
            if (structureLoc.getWorld() != null && structureLoc.getWorld().equals(playerLoc.getWorld())) {
                if (playerLoc.distance(structureLoc) <= radius) {
                    structuresToRemove.put(structureLoc, entry.getValue());
                    despawnedCount++;
                }
            }
        }
        for (Location loc : structuresToRemove.keySet()) {
            generatedStructures.remove(loc);
        }
        if (despawnedCount > 0) {
            sender.sendMessage(ChatColor.GREEN + "Removed " + despawnedCount + " structures from tracking within " + radius + " blocks.");
            sender.sendMessage(ChatColor.YELLOW + "Note: The physical blocks of these structures remain in the world.");
        } else {
            sender.sendMessage(ChatColor.RED + "No structures found to despawn within " + radius + " blocks.");
        }
        return true;
    }

    /**
     * Prefers the player's own world, then the first loaded world, and returns the literal "world"
     * only when no world is loaded.
     */
    private String resolveWorldNameForSender(CommandSender sender) {
        if (sender instanceof Player) {
            return ((Player) sender).getWorld().getName();
        }
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0).getName();
        }
        return "world";
    }

    /**
     * Holds the per-structure settings read from the config; subclasses supply spawn-site
     * selection and block placement. Null collections passed in are replaced with empty mutable
     * ones, so the getters never return null.
     */
    public abstract static class Structure {
        private final String name;
        private final double defaultSpawnChance;
        private final Set<Biome> allowedBiomes;
        private final Map<String, Double> worldSpecificSpawnChances;
        private final int minSpawnY;
        private final int maxSpawnY;
        private final List<Map<String, Object>> customLootTable;

        public Structure(String name, double defaultSpawnChance, Set<Biome> allowedBiomes,
                         Map<String, Double> worldSpecificSpawnChances, int minSpawnY, int maxSpawnY,
                         List<Map<String, Object>> customLootTable) {
            this.name = name;
            this.defaultSpawnChance = defaultSpawnChance;
            this.allowedBiomes = allowedBiomes != null ? allowedBiomes : new HashSet<>();
            this.worldSpecificSpawnChances = worldSpecificSpawnChances != null ? worldSpecificSpawnChances : new HashMap<>();
            this.minSpawnY = minSpawnY;
            this.maxSpawnY = maxSpawnY;
            this.customLootTable = customLootTable != null ? customLootTable : new ArrayList<>(); // Initialize customLootTable
        }

        public String getName() { return name; }
        public Set<Biome> getAllowedBiomes() { return allowedBiomes; }
        /**
         * The lookup uses the exact world name. With per-world chances {"world_nether": 0.3} and a
         * default of 0.14, "world_nether" gives 0.3 but "World_Nether" gives 0.14.
         */
        public double getSpawnChance(String worldName) {
            return worldSpecificSpawnChances.getOrDefault(worldName, defaultSpawnChance);
        }
        /**
         * The constructor stores the minimum and maximum Y as read, without checking their order.
         */
        public int getMinSpawnY() { return minSpawnY; }
        public int getMaxSpawnY() { return maxSpawnY; }
        public List<Map<String, Object>> getCustomLootTable() { return customLootTable; }

        /**
         * Subclasses choose a spawn spot inside the given chunk; the caller that uses the result
         * is in the spawning listener.
         */
        public abstract Location findValidSpawnLocation(Chunk chunk);
        /**
         * Invoked directly by the spawnstructure command with the player's location, so
         * implementations receive positions that have not been filtered by biome or Y range.
         */
        public abstract void generate(Location origin);
    }
}
