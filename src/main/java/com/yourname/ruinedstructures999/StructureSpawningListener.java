package com.yourname.ruinedstructures999;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkPopulateEvent;

public class StructureSpawningListener implements Listener {

    private final RuinedStructures999 plugin;
    private final Random random = new Random();

    public StructureSpawningListener(RuinedStructures999 plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkPopulate(ChunkPopulateEvent event) {
        // Only chunks populated for the first time reach here, so each chunk rolls once
        Chunk chunk = event.getChunk();
        String worldName = chunk.getWorld().getName();

        for (RuinedStructures999.Structure structure : plugin.getStructures().values()) {
            // Respect enabled-worlds / disabled-worlds
            if (!plugin.isStructureEnabledInWorld(structure.getName(), worldName)) continue;

            // Roll the spawn chance (world-specific first, else the per-chunk default)
            if (random.nextDouble() >= structure.getSpawnChance(worldName)) continue;

            Location loc = structure.findValidSpawnLocation(chunk);
            if (loc == null || plugin.hasNearbyGeneratedStructure(loc)) continue; // No spot, or too close to another structure

            structure.generate(loc);
            plugin.addGeneratedStructure(loc, structure.getName()); // Track generated structure
            plugin.debugInfo("Spawned structure " + structure.getName() + " at " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + " in " + worldName);
        }
    }
}
