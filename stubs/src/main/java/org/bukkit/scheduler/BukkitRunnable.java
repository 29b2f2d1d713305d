// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs this task on the next server tick. */
    public void runTask(JavaPlugin plugin) {
        plugin.getServer().runNextTick(this);
    }
}
