// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>(); // an enchanted book's

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<>(enchantments);
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // No check is made here; Bukkit throws IllegalArgumentException when the enchantment
        // cannot apply to the item or the level is out of its range.
        enchantments.put(enchantment, level);
    }

    /** A copy of the meta: an EnchantmentStorageMeta for an enchanted book. */
    public ItemMeta getItemMeta() {
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta(storedEnchants) : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (meta instanceof EnchantmentStorageMeta stored) storedEnchants = stored.getStoredEnchants();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = new LinkedHashMap<>(enchantments);
            copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
