// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public class Ladder extends Directional {
}
