// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();

    public static final Enchantment BINDING_CURSE = new Enchantment("BINDING_CURSE");
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("LUCK_OF_THE_SEA");
    public static final Enchantment LURE = new Enchantment("LURE");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment MULTISHOT = new Enchantment("MULTISHOT");
    public static final Enchantment POWER = new Enchantment("POWER");
    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment QUICK_CHARGE = new Enchantment("QUICK_CHARGE");
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment SOUL_SPEED = new Enchantment("SOUL_SPEED");
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /** The enchantment of that name, or null. */
    public static Enchantment getByName(String name) {
        // Only the twelve constants above are known here, so any other name gives null, unlike
        // Bukkit, which knows every enchantment of the game.
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
