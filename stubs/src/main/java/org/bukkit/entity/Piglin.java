// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.entity;

import org.bukkit.Location;

public class Piglin extends Entity {
    private boolean immuneToZombification;

    public Piglin(Location location) {
        super(location);
    }

    public void setImmuneToZombification(boolean immune) {
        immuneToZombification = immune;
    }
}
